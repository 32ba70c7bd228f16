package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

/** Only choices is read; other keys of the reply are ignored by appJson. */
@Serializable
internal data class ChatCompletionResponse(val choices: List<Choice>)
