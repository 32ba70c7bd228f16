// Stand-in for the app's AI worker (the HTTP service behind WorkerAuthClient), whose model can't be
// had here. It registers clients and checks their bearer tokens for real, and answers each
// X-Client-Feature in the shape DeepSeekClient parses, with text computed from the request: the
// message, draft, greeting type, persona, recipient. Errors use the worker's {"error":{"message"}}
// envelope; 429 carries Retry-After.
// Run alone: see README ("Stand-ins (stubs/)").
package com.brarevan.swords.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class WorkerStandIn(port: Int = 0, private val requestsPerMinute: Int = 60) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokens = ConcurrentHashMap<String, Long>()
    private val windows = ConcurrentHashMap<String, Pair<Long, Int>>()
    val registrations = AtomicInteger()
    val baseUrl: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/client/register") { it.handle(::register) }
        server.createContext("/chat/completions") { it.handle(::complete) }
    }

    fun start(): WorkerStandIn = apply { server.start() }
    fun stop() = server.stop(0)

    /** Forgets every issued token, as a worker does when it rotates its signing key. */
    fun revokeTokens() = tokens.clear()

    private fun register(exchange: HttpExchange) {
        val body = parse(exchange) ?: return
        if (exchange.requestMethod != "POST" || body.string("platform").isNullOrBlank()) {
            return exchange.error(400, "注册信息不完整")
        }
        val token = UUID.randomUUID().toString()
        val expiresAt = Instant.now().epochSecond + 30L * 24 * 60 * 60
        tokens[token] = expiresAt
        registrations.incrementAndGet()
        exchange.send(201, buildJsonObject { put("token", token); put("expiresAt", expiresAt) })
    }

    private fun complete(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val expiresAt = token?.let(tokens::get)
        if (expiresAt == null || expiresAt < Instant.now().epochSecond) return exchange.error(401, "令牌无效")
        val now = Instant.now().epochSecond
        val (windowStart, count) = windows.merge(token, now to 1) { (start, n), _ ->
            if (now - start >= 60) now to 1 else start to n + 1
        }!!
        if (count > requestsPerMinute) {
            exchange.responseHeaders.add("Retry-After", (windowStart + 60 - now).toString())
            return exchange.error(429, "请求过于频繁")
        }
        val body = parse(exchange) ?: return
        val messages = (body["messages"] as? JsonArray)?.map { it.jsonObject }
        val user = messages?.lastOrNull { it.string("role") == "user" }?.string("content")
        if (user.isNullOrBlank()) return exchange.error(400, "请求缺少用户内容")
        if (user.length > 4000) return exchange.error(413, "内容过长，请精简后重试")
        val feature = exchange.requestHeaders.getFirst("X-Client-Feature")
        val content = runCatching { answer(feature, user) }.getOrNull()
            ?: return exchange.error(400, "不支持的请求：$feature")
        exchange.send(200, buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("choices", buildJsonArray {
                add(buildJsonObject {
                    put("index", 0)
                    put("message", buildJsonObject { put("role", "assistant"); put("content", content) })
                    put("finish_reason", "stop")
                })
            })
        })
    }

    private fun answer(feature: String?, user: String): String? = when (feature) {
        "next_word_prediction" -> strings(nextWords(user))
        "reply_generation" -> json(user).let { strings(replies(it.string("message")!!, it)) }
        "conversation_reply_generation" -> json(user).let {
            val last = it.string("message")!!.lines().map(String::trim).last(String::isNotEmpty)
            strings(replies(last, it))
        }
        "reply_analysis" -> analysis(json(user)).toString()
        "message_analysis" -> json(user).let { payload ->
            JsonObject(analysis(payload) + ("replySuggestions" to JsonArray(
                replies(payload.string("message")!!, payload).map(::JsonPrimitive)
            ))).toString()
        }
        "greeting_generation" -> json(user).let { strings(greetings(it.string("type")!!, call(it))) }
        "polish" -> json(user).let { buildJsonObject { put("options", JsonArray(polished(it).map(::JsonPrimitive))) }.toString() }
        "quick_polish" -> json(user).let { payload ->
            val draft = payload.string("draft")!!.trim()
            JsonObject(payload["personas"]!!.jsonArray.associate { persona ->
                val id = persona.jsonObject.string("id")!!
                id to JsonPrimitive(styled(draft, persona.jsonObject.string("title").orEmpty(), call(payload)))
            }).toString()
        }
        else -> null
    }

    private fun nextWords(context: String): List<String> {
        val follow = mapOf(
            '我' to listOf("想", "们", "觉得", "也是"), '你' to listOf("好", "们", "呢", "在干嘛"),
            '好' to listOf("的", "啊", "久不见", "吧"), '吃' to listOf("饭", "什么", "了吗"),
            '今' to listOf("天", "晚"), '天' to listOf("气", "见", "哪"), '谢' to listOf("谢", "谢你"),
            '在' to listOf("吗", "干嘛", "家"), '的' to listOf("话", "时候", "是"), '了' to listOf("吗", "吧", "呀"),
            '晚' to listOf("安", "上", "饭"), '早' to listOf("安", "上好", "点"), '什' to listOf("么"),
            '明' to listOf("天", "白", "年"), '一' to listOf("起", "下", "定"),
        )
        return (follow[context.trim().last()].orEmpty() + listOf("吗", "吧", "呢", "啊", "的")).distinct()
    }

    private fun replies(message: String, payload: JsonObject): List<String> {
        val gist = gist(message)
        val call = call(payload)
        val persona = payload.string("persona").orEmpty()
        val asks = Regex("[?？吗呢么]$").containsMatchIn(message.trim().trimEnd('。', '!', '！'))
        val playful = Regex("幽默|俏皮|搞笑|活泼").containsMatchIn(persona)
        return listOf(
            "${call}收到～你说的「$gist」我记下啦",
            if (asks) "${call}关于「$gist」，我想想再认真回你" else "${call}「$gist」？听起来很不错呀",
            if (playful) "哈哈，「$gist」这事儿我们见面细聊" else "嗯嗯，「$gist」这件事我们慢慢聊",
        )
    }

    private fun analysis(payload: JsonObject): JsonObject {
        val message = payload.string("message")!!.trim()
        val asks = Regex("[?？吗呢么]").containsMatchIn(message)
        val low = Regex("累|烦|难过|生气|算了|不想|哭").containsMatchIn(message)
        val warm = Regex("开心|喜欢|想你|哈哈|期待|谢谢").containsMatchIn(message)
        val excited = Regex("[!！~～]").containsMatchIn(message)
        val (title, meaning, strategy) = when {
            low -> Triple("需要安慰", "更像是在倾诉低落的情绪", "建议先承接情绪、表达理解，再轻轻问一句发生了什么")
            asks -> Triple("在等你回应", "可能是在征求你的想法或等一个答复", "建议正面回答问题，再补一句自己的感受")
            warm -> Triple("心情不错", "更像是在分享好心情，愿意和你多聊", "建议顺着对方的情绪回应，适当延伸话题")
            else -> Triple("平常分享", "可能只是随口分享日常", "建议简单回应并抛出一个轻松的问题")
        }
        val score = 40 + (if (asks) 15 else 0) + (if (low || warm) 20 else 0) + (if (excited) 10 else 0) +
            minOf(message.length, 60) / 4
        return buildJsonObject {
            put("signalTitle", title)
            put("score", score.coerceAtMost(100))
            put("meaning", "对方提到「${gist(message)}」，$meaning")
            put("strategy", strategy)
        }
    }

    private fun greetings(type: String, call: String): List<String> {
        val topic = type.removeSuffix("开场").removeSuffix("问候").removeSuffix("分享")
        return listOf(
            "${call}${topic}时间到～今天过得怎么样？",
            "嗨${call}，突然想和你聊聊「$topic」",
            "${call}说到$topic，你最近有什么新鲜事吗？",
        )
    }

    private fun polished(payload: JsonObject): List<String> {
        val draft = payload.string("draft")!!.trim().trimEnd('。', '.', '!', '！')
        val call = call(payload)
        return listOf("$draft～", "${call.ifEmpty { "嗯，" }}$draft。", "我想跟你说，$draft！")
    }

    private fun styled(draft: String, title: String, call: String): String {
        val core = draft.trimEnd('。', '.', '!', '！')
        return when {
            Regex("温柔|体贴|甜").containsMatchIn(title) -> "$call$core～"
            Regex("幽默|俏皮|搞笑").containsMatchIn(title) -> "哈哈，$call$core！"
            Regex("正式|礼貌|商务|得体").containsMatchIn(title) -> "您好，$core。"
            else -> "$call$core（$title）"
        }
    }

    /** The recipient's appellation followed by a comma, or nothing. */
    private fun call(payload: JsonObject): String =
        (payload["recipient"] as? JsonObject)?.string("appellation")?.takeIf { it.isNotBlank() }?.let { "$it，" }.orEmpty()

    private fun gist(message: String): String =
        message.trim().split(Regex("[，。！？,.!?\\n]")).first { it.isNotBlank() }.trim().take(12)

    private fun strings(values: List<String>) = JsonArray(values.map(::JsonPrimitive)).toString()

    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun parse(exchange: HttpExchange): JsonObject? =
        runCatching { json(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
            ?: run { exchange.error(400, "请求格式不正确"); null }

    private fun HttpExchange.error(status: Int, message: String) =
        send(status, buildJsonObject { put("error", buildJsonObject { put("message", message) }) })

    private fun HttpExchange.send(status: Int, body: JsonElement) {
        val bytes = body.toString().encodeToByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private inline fun HttpExchange.handle(block: (HttpExchange) -> Unit) = try {
        block(this)
    } finally {
        close()
    }
}

/** Serves the stand-in on the given loopback port (default 8787) until the process is stopped. */
fun main(args: Array<String>) {
    val worker = WorkerStandIn(args.firstOrNull()?.toInt() ?: 8787).start()
    println("AI worker stand-in on ${worker.baseUrl}")
}
