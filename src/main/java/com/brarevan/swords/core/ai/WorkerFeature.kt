/*
 * Lists the worker features, each bound to one fixed string value.
 */
package com.brarevan.swords.core.ai

/**
 * Each headerValue is the lowercase form of its constant name, e.g. QUICK_POLISH gives
 * "quick_polish".
 */
enum class WorkerFeature(val headerValue: String) {
    NEXT_WORD_PREDICTION(headerValue = "next_word_prediction"),
    REPLY_GENERATION(headerValue = "reply_generation"),
    CONVERSATION_REPLY_GENERATION(
        headerValue = "conversation_reply_generation",
    ),
    REPLY_ANALYSIS(headerValue = "reply_analysis"),
    MESSAGE_ANALYSIS(headerValue = "message_analysis"),
    GREETING_GENERATION(headerValue = "greeting_generation"),
    POLISH(headerValue = "polish"),
    QUICK_POLISH(headerValue = "quick_polish"),
}
