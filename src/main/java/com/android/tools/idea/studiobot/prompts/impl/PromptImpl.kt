/*
 * Holds a prompt's messages, callable functions, calling mode and optional metadata as an
 * immutable data class, and hands compression to a new ContextCompressionV1 strategy on each call;
 * tokens is declared outside the constructor, so equals, hashCode and copy() ignore it.
 */
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.compression.ContextCompressionV1
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.studiobot.agentsdk.compression.ContextCompressionSettings
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.VisibleForTesting

/** Holds a prompt. */
@VisibleForTesting
data class PromptImpl(
  override val messages: List<Prompt.Message>,
  override val functions: List<Prompt.Function> = emptyList(),
  override val functionCallingMode: Prompt.FunctionCallingMode = Prompt.FunctionCallingMode.AUTO,
  override val promptMetadata: Prompt.PromptMetadata? = null,
) : Prompt {
  /** Total tokens in the prompt. */
  override var tokens: Long = 0L

  /**
   * Hands this prompt, the settings, the model and the force flag to the strategy, and returns
   * whatever prompt the strategy's result carries, typed as nullable.
   */
  override suspend fun compressIfNecessary(
    project: Project,
    model: Model,
    compressionRecorder: ContextCompressionRecorder,
    forceCompression: Boolean,
    settings: ContextCompressionSettings,
  ): Prompt? {
    // A fresh strategy object is made on every call, and this class keeps no reference to it
    // afterwards.
    val strategy = ContextCompressionV1()
    val result = strategy.compressIfNecessary(
      project,
      settings,
      model,
      this,
      compressionRecorder,
      forceCompression,
    )
    return result.prompt
  }
}
