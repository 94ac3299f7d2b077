package com.android.studio.ml

import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.transform.TransformSlashCommand
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** A request to a provider's [TransformService]. */
sealed class TransformRequest {
  /** When the request was made; transform durations are measured from it. */
  val creationTimeMark: TimeMark = TimeSource.Monotonic.markNow()

  /** The files the transform works on (none for a code block to integrate). */
  val fileContexts: List<FileContext>
    get() =
      when (this) {
        is CustomTransform -> files
        is DocumentElement -> files
        is SuggestedFixTransform -> files
        is IntegrateCodeBlock -> emptyList()
      }

  /** The kind of transform, as metrics name it. */
  fun getKind(): TransformEvent.Kind =
    when (this) {
      is CustomTransform -> TransformEvent.Kind.CUSTOM_TRANSFORM
      is DocumentElement -> TransformEvent.Kind.DOCUMENT_ELEMENT
      is IntegrateCodeBlock -> TransformEvent.Kind.INTEGRATE_CODE_BLOCK
      is SuggestedFixTransform -> TransformEvent.Kind.SUGGESTED_FIX
    }

  /** Transform [files] as the user's [query] says, optionally as a [slashCommand] tells. */
  class CustomTransform(
    val query: String,
    val files: List<FileContext>,
    val slashCommand: TransformSlashCommand? = null,
  ) : TransformRequest() {
    constructor(
      userQuery: String,
      relevantFiles: List<FileContext>,
      task: TransformSlashCommand?,
      @Suppress("UNUSED_PARAMETER") marker: Unit = Unit,
    ) : this(query = userQuery, files = relevantFiles, slashCommand = task)
  }

  /** Write or improve the documentation comment of [element]. */
  class DocumentElement(val element: SmartPsiElementPointer<out PsiElement>, val files: List<FileContext>) :
    TransformRequest()

  /** Apply the fix that a finding (such as a lint warning) suggests to [files]. */
  class SuggestedFixTransform(val query: String, val files: List<FileContext>) : TransformRequest()

  /** Integrate a code block of an answer into the project's files, by the file changes the backend sent. */
  data class IntegrateCodeBlock(
    val project: Project,
    val chunk: CodeBlock,
    val metadata: List<IntegrateCodeBlockMetadata>,
    val showDiff: Boolean = true,
    val backendSpecificData: Any? = null,
    val botDiffLauncher: BotDiffLauncher? = null,
  ) : TransformRequest() {
    /** Whether the change is shown as a diff to accept, rather than applied at once. */
    val showDiffViewer: Boolean get() = showDiff

    /** The code block: its text, its position among the answer's code blocks, and its language. */
    data class CodeBlock(val text: String, val index: Long, val language: MimeType?)
  }
}
