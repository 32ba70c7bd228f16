/*
 * Obtains a bearer token by registering with the worker, keeps it in the token store, and posts AI
 * chat requests that carry that token plus client headers. executeAI is the public entry point:
 * validToken returns the stored token unless it is near expiry, otherwise it registers.
 * executeOnce sends the request, and on HTTP 401 refreshAfterUnauthorized replaces the token
 * before one more attempt. Both token paths run under one mutex, so callers waiting on the same
 * stale token share one registration. Every network call goes through execute, which turns
 * OkHttp's callback into a cancellable suspension.
 */
package com.brarevan.swords.core.ai

import android.os.Build
import com.brarevan.swords.SwordsApp
import com.brarevan.swords.core.model.appJson
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Worker 鉴权客户端：注册并缓存访问令牌，为 AI 请求附加令牌与客户端信息。
 *
 * 令牌保存在 [WorkerTokenStore]（[EncryptedWorkerTokenStore]）中。
 */
object WorkerAuthClient {
    /** The worker's address: the system property `swords.worker.baseUrl`, else the placeholder. */
    private val workerBaseUrl: String
        get() = System.getProperty("swords.worker.baseUrl", "https://worker-api.example")
    /**
     * A token is renewed once fewer than 86400 seconds (24 hours) remain, so a stored token is not
     * sent close to its expiry.
     */
    private const val tokenRefreshLeewaySeconds = 24L * 60L * 60L

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Held across load, register and save, so two coroutines cannot both see a stale token and
     * both register.
     */
    private val registrationMutex = Mutex()
    /**
     * Base client. executeOnce derives per-call clients from it with newBuilder, which shares its
     * connection pool.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Created on first token access, so SwordsApp.instance is only read at that point.
     */
    private val tokenStore: WorkerTokenStore by lazy { EncryptedWorkerTokenStore(SwordsApp.instance) }

    /**
     * The caller owns the returned Response and must close it. Any status other than 401 is
     * returned unchanged, errors included. A 401 leads to exactly one retry with a new token, and
     * that response is returned even if it is another 401.
     */
    suspend fun executeAI(
        feature: WorkerFeature,
        requestJson: String,
        timeoutSeconds: Int
    ): Response {
        val token = validToken()
        val response = executeOnce(feature, requestJson, token, timeoutSeconds)
        if (response.code != 401) return response

        // Releases the rejected response's connection before the retry.
        response.close()
        val refreshedToken = refreshAfterUnauthorized(token)
        return executeOnce(feature, requestJson, refreshedToken, timeoutSeconds)
    }

    /**
     * Example: if expiresAtSeconds is now + 90000, that exceeds now + 86400 and the token is
     * reused. If it is now + 80000, a new token is registered and saved.
     */
    private suspend fun validToken(): String = registrationMutex.withLock {
        val savedToken = withContext(Dispatchers.IO) { tokenStore.load() }
        if (savedToken != null &&
            savedToken.expiresAtSeconds > Instant.now().epochSecond + tokenRefreshLeewaySeconds
        ) return@withLock savedToken.value

        val newToken = register()
        withContext(Dispatchers.IO) { tokenStore.save(newToken) }
        return@withLock newToken.value
    }

    private suspend fun refreshAfterUnauthorized(rejectedToken: String): String =
        registrationMutex.withLock {
            val currentToken = withContext(Dispatchers.IO) { tokenStore.load() }
            // If another caller replaced the rejected token while this one waited for the lock,
            // the newer token is used instead of registering again.
            if (currentToken != null && currentToken.value != rejectedToken) {
                return@withLock currentToken.value
            }

            // Clearing first means that if registration throws, the rejected token is not left in
            // the store.
            withContext(Dispatchers.IO) { tokenStore.clear() }
            val newToken = register()
            withContext(Dispatchers.IO) { tokenStore.save(newToken) }
            newToken.value
        }

    private suspend fun register(): SavedWorkerToken {
        val registrationBody = appJson.encodeToString(
            WorkerRegistrationRequest(
                "android",
                "1.0.0",
                "26081903",
                "com.brarevan.swords"
            )
        )
        val request = Request.Builder()
            .url("$workerBaseUrl/client/register")
            .header("Content-Type", "application/json")
            .header("X-Request-ID", UUID.randomUUID().toString())
            .header("X-Client-Platform", "android")
            .post(registrationBody.toRequestBody(jsonMediaType))
            .build()

        // The body is read before the status is checked so it can feed the error message. use
        // closes the response on every path, including the throws.
        execute(httpClient.newCall(request)).use { registrationResponse ->
            val responseText = registrationResponse.body?.string().orEmpty()
            when (registrationResponse.code) {
                201 -> Unit
                // For 429 the message comes from the Retry-After header, not from the body.
                429 -> throw DeepSeekException.Server(registrationResponse.rateLimitMessage())
                else -> throw DeepSeekException.Server(responseText.workerErrorMessage(registrationResponse.code))
            }

            // Malformed JSON, a blank token and a non-positive expiry all end as InvalidResponse.
            val registration = runCatching {
                appJson.decodeFromString<WorkerRegistrationResponse>(responseText)
            }.getOrElse { throw DeepSeekException.InvalidResponse }
            if (registration.token.isBlank() || registration.expiresAt <= 0L) {
                throw DeepSeekException.InvalidResponse
            }
            return SavedWorkerToken(
                value = registration.token,
                expiresAtSeconds = registration.expiresAt
            )
        }
    }

    private suspend fun executeOnce(
        feature: WorkerFeature,
        requestBody: String,
        token: String,
        timeoutSeconds: Int
    ): Response {
        // Each call gets its own total-call timeout, taken from the caller's timeoutSeconds.
        val timedClient = httpClient.newBuilder()
            .callTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .build()
        return try {
            execute(timedClient.newCall(buildAIRequest(feature, requestBody, token)))
        } catch (error: IOException) {
            // Retry once unless the coroutine has been cancelled.
            if (!currentCoroutineContext().isActive) throw error
            // Both attempts share the same timeout setting. A second IOException propagates to the
            // caller.
            execute(timedClient.newCall(buildAIRequest(feature, requestBody, token)))
        }
    }

    private fun buildAIRequest(feature: WorkerFeature, requestBody: String, token: String): Request {
        val now = Instant.now()
        val zoneId = ZoneId.systemDefault()
        // The offset is taken at the current instant, so daylight saving is included. For example,
        // +08:00 is 28800 / 60 = 480, and zones west of UTC give negative values.
        val offsetMinutes = zoneId.rules.getOffset(now).totalSeconds / 60
        // A blank language tag is sent as "und".
        val locale = Locale.getDefault().toLanguageTag().ifBlank { "und" }
        // Falls back to the numeric SDK level when the release string is blank.
        val osVersion = Build.VERSION.RELEASE.ifBlank { Build.VERSION.SDK_INT.toString() }

        return Request.Builder()
            .url("$workerBaseUrl/chat/completions")
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("X-Request-ID", UUID.randomUUID().toString())
            .header("X-Client-Feature", feature.headerValue)
            .header("X-Client-Context-Version", "1")
            .header("X-Client-App-Version", "1.0.0")
            .header("X-Client-App-Build", "26081903")
            .header("X-Client-Bundle-ID", "com.brarevan.swords")
            .header("X-Client-Platform", "android")
            .header("X-Client-OS-Version", osVersion)
            .header("X-Client-Time-Zone", zoneId.id)
            .header("X-Client-Time-Zone-Offset-Minutes", offsetMinutes.toString())
            .header("X-Client-Locale", locale)
            .header("X-Client-Language", locale)
            .header("X-Client-Surface", "keyboard_ime")
            .post(requestBody.toRequestBody(jsonMediaType))
            .build()
    }

    /**
     * Cancelling the coroutine cancels the OkHttp call. Callbacks resume only while the
     * continuation is active, and a response that arrives after cancellation is closed so its
     * connection is released.
     */
    private suspend fun execute(call: Call): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                if (continuation.isActive) {
                    continuation.resume(response)
                } else {
                    response.close()
                }
            }
        })
    }

    /**
     * Any decode failure falls back to a generic message with the status code, such as a non-JSON
     * body or a missing error field.
     */
    private fun String.workerErrorMessage(statusCode: Int): String {
        val message = runCatching {
            appJson.decodeFromString<WorkerErrorEnvelope>(this).error.message
        }.getOrNull()
        return message ?: "Worker 请求失败（HTTP $statusCode）"
    }

    private fun Response.rateLimitMessage(): String {
        // Only a whole number of seconds is used. An absent header or a non-numeric value, such as
        // an HTTP date, gives the message without a wait time.
        val retryAfterSeconds = header("Retry-After")?.toLongOrNull()
        return if (retryAfterSeconds == null) {
            "请求过于频繁，请稍后重试"
        } else {
            "请求过于频繁，请在 $retryAfterSeconds 秒后重试"
        }
    }
}
