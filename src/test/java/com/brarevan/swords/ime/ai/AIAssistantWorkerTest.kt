/*
 * Runs each AIAssistant request against the worker from startWorkerStandIn, with consent granted
 * before every test, and waits for the callback on the main looper. await turns the success and
 * error callbacks into a Result, and reply wraps generateReply with a fixed style and the shared
 * scene and customisation. Cases cover predictions and their cache, replies, analysis, greetings,
 * polish, quick polish, token registration and renewal, server errors, too few options and refusal
 * without consent.
 */
package com.brarevan.swords.ime.ai

import android.os.Looper
import com.brarevan.swords.core.ai.DeepSeekException
import com.brarevan.swords.core.ai.QuickPolishPersona
import com.brarevan.swords.core.model.PolishScene
import com.brarevan.swords.core.model.PolishSceneCustomization
import com.brarevan.swords.core.store.AIDataSharingConsentStore
import com.brarevan.swords.startWorkerStandIn
import com.brarevan.swords.stubs.WorkerStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every AI job through AIAssistant, DeepSeekClient and WorkerAuthClient against the worker stand-in. */
@RunWith(RobolectricTestRunner::class)
class AIAssistantWorkerTest {
    private lateinit var worker: WorkerStandIn
    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh assistant and no
     * prediction state carries over.
     */
    private val assistant = AIAssistant()
    private val scene = PolishScene("friend", "朋友", "🙂", "普通朋友", "轻松自然")
    private val customization = PolishSceneCustomization(appellation = "小王")

    @Before
    fun startWorker() {
        worker = startWorkerStandIn()
        AIDataSharingConsentStore.grant()
    }

    @After
    fun stopWorker() = worker.stop()

    /**
     * Whichever callback fires first sets result. The loop idles the main looper in 50 ms steps so
     * that callbacks posted to it run, and sleeps so work on other threads progresses. If no
     * callback arrives within 30 seconds, result!! throws.
     */
    private fun <T> await(call: (onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        call({ result = Result.success(it) }, { result = Result.failure(it) })
        val deadline = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
        }
        return result!!
    }

    private fun reply(message: String, conversation: Boolean = false) = await<List<String>> { ok, err ->
        assistant.generateReply(message, "幽默俏皮", null, scene, customization, conversation, ok, err)
    }.getOrThrow()

    @Test
    fun predictsNextWordsAfterTheTypedTerms() {
        // For the single term 我, the worker's first prediction is 想.
        val words = await<List<String>> { ok, _ -> assistant.requestPrediction(listOf("我"), ok) }.getOrThrow()
        assertEquals("想", words.first())
    }

    @Test
    fun aCachedPredictionCancelsThePendingRequest() {
        // The first call fills the cache for 我. A request for 你 then goes out, and before it
        // answers, 我 is asked again. Only 想 is delivered, so the cached answer cancels the pending
        // 你 request instead of letting both callbacks run.
        await<List<String>> { ok, _ -> assistant.requestPrediction(listOf("我"), ok) }
        val delivered = mutableListOf<String>()
        assistant.requestPrediction(listOf("你")) { delivered += it.first() }
        assistant.requestPrediction(listOf("我")) { delivered += it.first() }
        // Forty rounds of about 70 ms each give a cancelled request time to deliver if it were
        // still live.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertEquals(listOf("想"), delivered)
    }

    @Test
    fun repliesToPastedText() {
        val options = reply("明天一起去看电影吗？")
        assertEquals(3, options.size)
        assertTrue(options.all { "明天一起去看电影吗" in it })
        // The appellation from the customisation leads the first option, followed by a comma.
        assertTrue(options[0].startsWith("小王，"))
    }

    @Test
    fun aModelArrayOfFewerThanThreeRepliesIsTooFewOptions() {
        // A model on the worker's routes that answers a pretty-printed array of two equal replies.
        val model = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        model.createContext("/") { exchange ->
            val register = exchange.requestURI.path == "/client/register"
            val body = if (register) {
                """{"token":"t","expiresAt":${System.currentTimeMillis() / 1000 + 3600}}"""
            } else {
                """{"choices":[{"message":{"role":"assistant","content":"[\n  \"好的\",\n  \"好的\"\n]"}}]}"""
            }.encodeToByteArray()
            exchange.sendResponseHeaders(if (register) 201 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        model.start()
        // swords.worker.baseUrl is set to this server's port, and the assertion below depends on
        // the request reaching this server.
        System.setProperty("swords.worker.baseUrl", "http://localhost:${model.address.port}")
        try {
            // Two options are fewer than three, so reply fails with InsufficientOptions.
            // runCatching captures what getOrThrow throws.
            assertEquals(DeepSeekException.InsufficientOptions, runCatching { reply("在吗") }.exceptionOrNull())
        } finally {
            model.stop(0)
        }
    }

    @Test
    fun conversationReplyAnswersTheLastMessage() {
        // Of the three lines, only the last question must appear in every option.
        assertTrue(reply("你好呀\n最近忙不忙\n周末有空吗？", conversation = true).all { "周末有空吗" in it })
    }

    @Test
    fun analysesAReply() {
        val analysis = await { ok, err -> assistant.analyzeReply("今天好累，不想说话", false, scene, customization, ok, err) }
            .getOrThrow()
        assertEquals("需要安慰", analysis.signalTitle)
        // The score must fall in 1..100, and the meaning must quote the message.
        assertTrue(analysis.score in 1..100 && "今天好累" in analysis.meaning)
    }

    @Test
    fun analysesAMessageWithSuggestions() {
        val analysis = await { ok, err -> assistant.analyze("你喜欢看电影吗？", false, scene, customization, ok, err) }
            .getOrThrow()
        assertEquals("在等你回应", analysis.signalTitle)
        assertEquals(3, analysis.replySuggestions.size)
    }

    @Test
    fun greetingTypeGivesOpeners() {
        val greetings = await<List<String>> { ok, err -> assistant.generateGreetings("美食开场", scene, customization, ok, err) }
            .getOrThrow()
        assertEquals(3, greetings.size)
        assertTrue(greetings.all { "美食" in it })
    }

    @Test
    fun polishesADraftForTheRecipient() {
        val options = await<List<String>> { ok, err -> assistant.polish("我晚点到", scene, customization, null, ok, err) }
            .getOrThrow()
        assertEquals(3, options.size)
        assertTrue(options.all { "我晚点到" in it } && options.any { "小王" in it })
    }

    @Test
    fun quickPolishGivesOneSuggestionPerStyle() {
        val personas = listOf(QuickPolishPersona("a", "温柔", "温柔体贴"), QuickPolishPersona("b", "幽默", "幽默风趣"))
        val suggestions = await { ok, err -> assistant.quickPolish("我晚点到", scene, customization, personas, ok, err) }
            .getOrThrow()
        assertEquals(listOf("a", "b"), suggestions.map { it.personaID })
        // Suggestions come back one per persona, in the order the personas were given.
        assertEquals("哈哈，小王，我晚点到！", suggestions[1].text)
    }

    @Test
    fun tokenIsRegisteredOnceThenReusedAndRenewedAfterA401() {
        // Two replies register only once. After revokeTokens, the next call registers again and
        // still returns three options.
        reply("在吗")
        reply("在吗")
        assertEquals(1, worker.registrations.get())
        worker.revokeTokens()
        assertEquals(3, reply("在吗").size)
        assertEquals(2, worker.registrations.get())
    }

    @Test
    fun serverErrorMessageReachesTheCaller() {
        // A 5000-character draft draws a server error, which reaches onError as
        // DeepSeekException.Server with the worker's message.
        val error = await<List<String>> { ok, err -> assistant.polish("长".repeat(5000), scene, customization, null, ok, err) }
            .exceptionOrNull()
        assertTrue(error is DeepSeekException.Server)
        assertEquals("内容过长，请精简后重试", error!!.message)
    }

    @Test
    fun withoutConsentNothingIsSent() {
        AIDataSharingConsentStore.deny()
        // With consent denied, the call fails with ConsentRequired and the worker records no
        // registration.
        val error = await<List<String>> { ok, err ->
            assistant.generateReply("在吗", "", null, null, null, false, ok, err)
        }.exceptionOrNull()
        assertEquals(DeepSeekException.ConsentRequired, error)
        assertEquals(0, worker.registrations.get())
    }
}
