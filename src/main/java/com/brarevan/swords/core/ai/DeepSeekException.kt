/*
 * Defines a closed set of DeepSeek failures that callers can match exhaustively with when. Every
 * subtype except Server carries a fixed user-facing message. Server takes its message text from
 * whoever throws it.
 */
package com.brarevan.swords.core.ai

/** DeepSeek 调用的失败类型。 */
sealed class DeepSeekException(message: String) : Exception(message) {
    object ConsentRequired : DeepSeekException("请先在主 App 设置中同意 AI 数据处理说明")
    object InvalidRequest : DeepSeekException("DeepSeek 请求数据无效")
    object InvalidResponse : DeepSeekException("DeepSeek 返回了无效响应")
    object EmptyReply : DeepSeekException("DeepSeek 未生成有效回复")
    class Server(message: String) : DeepSeekException(message)
    object InvalidAnalysis : DeepSeekException("未生成有效分析，请重试")
    object InsufficientGreetings : DeepSeekException("未生成 3 条有效开场白，请重试")
    object InsufficientOptions : DeepSeekException("未生成 3 条有效话术，请重试")
    object InsufficientPredictions : DeepSeekException("未生成有效候选词")
}
