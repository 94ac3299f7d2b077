package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk

/** Something that holds the chunks of a message (a bot response, a plan step) and takes new ones. */
interface ChunkContainer {
  val chunks: List<ComposeChunk>

  fun appendChunk(chunk: ComposeChunk)

  fun replaceChunk(old: ComposeChunk, new: ComposeChunk)
}
