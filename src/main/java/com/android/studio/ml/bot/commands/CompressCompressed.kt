/*
 * Runs one context-compression pass over a prompt and returns its result. With compressOld set,
 * the global compression settings apply; otherwise custom settings are built that carry the
 * buffer's text as their final argument.
 */
package com.android.studio.ml.bot.commands

import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.compression.CompressionResultV1
import com.android.tools.idea.studiobot.compression.ContextCompressionV1
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.studiobot.agentsdk.compression.ContextCompressionSettings
import com.google.studiobot.agentsdk.compression.CustomContextCompressionSettings
import com.intellij.openapi.project.Project

internal suspend fun Environment.compressCompressed(
    project: Project,
    compressOld: Boolean,
    compressionBuffer: StringBuilder,
    model: Model,
    prompt: Prompt,
    summaryRecorder: ContextCompressionRecorder,
): CompressionResultV1 {
  val studioBotContextCompression = ContextCompressionV1()
  // if compressOld either compress using the settings, otherwise force the compression
  val compressionSettings = if(compressOld) {
    ContextCompressionSettings.getInstance()
  }
  else
  {
    // The buffer text is passed only if it holds non-whitespace characters; an empty or blank
    // buffer becomes null instead.
    CustomContextCompressionSettings(
      true,
      0,
      0L,
      0,
      compressionBuffer.toString().takeIf { !it.isBlank() }
    )
  }
  // The trailing true is passed the same way whichever settings branch was taken above.
  return studioBotContextCompression.compressIfNecessary(
    project,
    compressionSettings,
    model,
    prompt,
    summaryRecorder,
    true
  )
}
