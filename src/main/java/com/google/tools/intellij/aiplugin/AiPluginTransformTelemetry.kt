package com.google.tools.intellij.aiplugin

import com.android.studio.ml.FileContext
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.bot.BotToolWindowService
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.api.services.cloudcode_pa.v1internal.model.WorkspaceChange
import com.google.tools.intellij.aiplugin.AiPluginTransformService.TransformMetadata
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.util.getCurrentProject
import java.time.Duration

// The telemetry of the code-assist transforms: metrics events, and the usage events (sent only with the user's consent).

internal fun log(event: TransformEvent) = MetricsReporter.getInstance().logTransformEvent(event)

internal fun getKind(request: TransformRequest): TransformEvent.Kind = request.getKind()

/** The phase of [result]: the first shown result is the initial transform, later ones refinements or regenerations. */
internal fun getPhase(result: TransformResult, isFirst: Boolean): TransformEvent.Phase =
  when {
    isFirst -> TransformEvent.Phase.INITIAL_TRANSFORM
    result.regenerationCount > 0 -> TransformEvent.Phase.REGENERATE
    else -> TransformEvent.Phase.REFINE
  }

/** The characters and lines that [new] adds to [original] (the added lines of their line diff). */
fun getChangedCharactersAndLines(original: String, new: String): Pair<Int, Int> {
  val added = getDiffInfo(original, new).diffString.orEmpty().lines().filter { it.startsWith("+") }.map { it.substring(1) }
  return added.sumOf { it.length } to added.size
}

/** A transform's change was accepted in whole ([fullAccepted] "true") or in part, with the amounts accepted. */
fun trackTransformAccepted(
  metadata: TransformMetadata,
  totalCharacters: Int,
  totalLines: Int,
  fullAccepted: String,
  acceptedCharacters: Int? = null,
  acceptedLines: Int? = null,
  commentLines: Int? = null,
) {
  UsageTrackerService.getInstance().track(
    "cloudcode.aipp.transform.accepted",
    mapOf(
      "metadata" to metadata.metricsMetadata, "slashCommand" to metadata.slashCommand, "totalCharacters" to totalCharacters,
      "totalLines" to totalLines, "fullAccepted" to fullAccepted, "acceptedCharacters" to acceptedCharacters,
      "acceptedLines" to acceptedLines, "commentLines" to commentLines,
    ),
  )
}

internal fun sendAcceptAllEvent(metadata: TransformMetadata, addedCharacters: Int, addedLines: Int) =
  trackTransformAccepted(metadata, addedCharacters, addedLines, "true", commentLines = metadata.suggestion?.telemetry?.commentLines?.value)

/** Part of the change was accepted: the lines of [event]'s fragment in the new text. */
internal fun sendAcceptPartEvent(metadata: TransformMetadata, addedCharacters: Int, addedLines: Int, event: TransformResultEvent.AcceptPart) {
  val newText = event.transformResult.modifiedFiles.firstOrNull()?.newContent.orEmpty()
  val fragment = event.lineFragment
  val accepted = newText.substring(fragment.startOffset2.coerceIn(0, newText.length), fragment.endOffset2.coerceIn(0, newText.length))
  trackTransformAccepted(metadata, addedCharacters, addedLines, "false", accepted.length, fragment.endLine2 - fragment.startLine2)
}

/** The changes the server answered with were offered to the user. */
internal fun sendOfferedEvents(metadata: TransformMetadata, workspaceChanges: List<WorkspaceChange>, modifiedFiles: List<ModifiedFile>, latency: Duration) {
  val (characters, lines) = getChangedCharactersAndLines(metadata.originalContent, modifiedFiles.firstOrNull()?.newContent ?: metadata.originalContent)
  UsageTrackerService.getInstance().track(
    "cloudcode.aipp.transform.offered",
    mapOf(
      "metadata" to metadata.metricsMetadata, "slashCommand" to metadata.slashCommand, "workspaceChanges" to workspaceChanges.size,
      "characters" to characters, "lines" to lines, "latencyMs" to latency.toMillis(),
    ),
  )
}

/** Sends [query], which the server would not transform, to the chat of the file's project instead. */
internal fun forwardQueryToChatOnEdt(fileContext: FileContext, service: AiPluginTransformService, query: String) {
  val project = fileContext.editor?.project ?: getCurrentProject() ?: return
  BotToolWindowService.getInstance(project).sendUserQuery(query, query, null)
}
