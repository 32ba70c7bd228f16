/*
 * Two reply inputs: pasted text or an image of a conversation.
 */
package com.brarevan.swords.ime.mode

enum class ReplySource {
    PASTED_TEXT,
    CONVERSATION_IMAGE,
}
