package com.google.tools.intellij.aiplugin.transform

import com.android.studio.ml.transform.TransformSlashCommand

/** The code-assist server's own transform commands. */
sealed class AiPluginTransformSlashCommand(
  override val name: String,
  override val description: String,
  /** Whether the in-editor transform prompt offers the command. */
  val isInEditorPrompt: Boolean,
) : TransformSlashCommand {
  data object FinishChangesSlashCommand : AiPluginTransformSlashCommand("finish", "Finish the changes started in this file", true)

  data object OutlinesSlashCommand : AiPluginTransformSlashCommand("outline", "Write an outline of comments over the code", true)

  companion object {
    val entries: List<AiPluginTransformSlashCommand> get() = listOf(FinishChangesSlashCommand, OutlinesSlashCommand)
  }
}

/** The command as the server's transform API names it. */
fun AiPluginTransformSlashCommand.convertToCcpaTransformApiCommand(): String =
  when (this) {
    AiPluginTransformSlashCommand.FinishChangesSlashCommand -> "FINISH_CHANGES"
    AiPluginTransformSlashCommand.OutlinesSlashCommand -> "GENERATE_OUTLINES"
  }
