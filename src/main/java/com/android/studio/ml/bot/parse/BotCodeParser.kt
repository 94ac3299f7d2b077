package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

/** Turns the code of a finished code block of an answer into a code chunk with its actions. */
interface BotCodeParser {
  fun parseCode(
    code: String,
    conversationId: String,
    language: MimeType?,
    project: Project,
    metadata: SmlMetadata,
    prevChunks: List<ResponseChunk> = emptyList(),
  ): CodeChunk
}
