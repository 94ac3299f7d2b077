/*
 * Collects the shared attachments once and derives from them the files to read, the terminal
 * outputs and the code selections. It then feeds everything into one PromptBuilderImpl in a fixed
 * order: metadata, rule messages, the replayed history, a single context block, and last the new
 * user message. The history comes from turns, which walks the conversation entries and keeps at
 * most one code fence open at a time. makePrompt suspends only for the read action that reads the
 * files' text.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.TerminalService
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText

/**
 * Builds the prompt of a chat turn: the earlier turns of the session, the context the user shares (files and
 * terminals' output of the context drawer and of its providers, only with context sharing allowed; the prompt library's rules
 * among them go as rules), the attached images, and the query.
 */
object ChatPromptMaker {
  /**
   * alreadyReadFiles is compared with each attachment's path.toString(), so a path must be written
   * exactly the same way to match; a matching file is neither read nor sent.
   */
  suspend fun makePrompt(
    project: Project,
    query: String,
    history: List<SmlConversation>,
    contextDrawerState: ContextDrawerState?,
    images: List<ImageAttachment>,
    session: Session,
    alreadyReadFiles: Set<String> = emptySet(),
  ): Prompt {
    // With no drawer state, or with sharing not allowed, shared is empty, and so are the files,
    // terminals, selections and rules taken from it below.
    val shared =
      if (contextDrawerState != null && ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        contextDrawerState.userAttachments + contextDrawerState.getContextFromProviders(project)
      } else emptyList()
    val contextFiles =
      if (shared.isNotEmpty()) {
        // Attachments whose path no longer resolves to a VirtualFile are skipped, and distinct
        // runs after the lookup, so two attachments naming one file send its text once.
        shared.filterIsInstance<LocalFileAttachment>()
          .filter { it.path.toString() !in alreadyReadFiles }
          .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.path.toString()) }
          .distinct()
          // Files the project's .aiexclude files (or VCS ignores) name are never sent.
          .filterNot { StudioBot.getInstance().aiExcludeService(project).isFileExcluded(it) }
      } else emptyList()
    // All files are read inside one read action, which reading VirtualFile text in the IDE
    // requires.
    val fileTexts: List<Pair<VirtualFile, String>> = readAction { contextFiles.map { it to it.readText() } }
    // Terminals in the context go with their output.
    val terminalOutputs = shared.filterIsInstance<Attachment.Terminal>().mapNotNull { t -> TerminalService.getInstance(project).getOutput(t.id)?.let { t.id to it } }
    // Code selections in the context go with their file and lines.
    val selections = shared.filterIsInstance<Attachment.CodeSelection>()

    // Rules are added before the replayed turns, and the context block comes after the last
    // earlier turn, right before the new user message.
    return PromptBuilderImpl(project).apply {
      // A session without an id gets the empty string as prompt id.
      metadata { metadata(Prompt.PromptMetadata(ideProject = project, id = session.sessionInfo.id ?: "")) }
      shared.filterIsInstance<Attachment.Rule>().forEach { rule -> ruleMessage { text(rule.text, emptyList()) } }
      for (turn in turns(history)) {
        userMessage { text(turn.first, emptyList()) }
        // A turn whose answer is empty adds only its user message, so two user messages can follow
        // each other.
        if (turn.second.isNotEmpty()) modelMessage { text(turn.second, emptyList()) }
      }
      // The context block is written only when there is at least one file, terminal output or
      // selection.
      if (fileTexts.isNotEmpty() || terminalOutputs.isNotEmpty() || selections.isNotEmpty()) {
        context {
          fileTexts.forEach { (file, text) -> file(file, text, attachedByUser = true) }
          terminalOutputs.forEach { (id, output) -> text("Terminal \"$id\" output:\n$output", emptyList()) }
          selections.forEach { s -> text("File path: ${s.filePath}\nSelected lines ${s.startLine + 1}-${s.endLine + 1}:\n${s.code}", emptyList()) }
        }
      }
      userMessage {
        // Only images whose painter has loaded add their bytes; images still loading or failed are
        // left out.
        images.forEach { image ->
          (image.painter.value as? LoadablePainter.Loaded)?.let { blob(it.imageBytes, image.mimeType, emptyList()) }
        }
        // The query text is tied to the same VirtualFiles whose text went into the context block.
        text(query, fileTexts.map { it.first })
      }
    }.build()
  }

  /** The earlier exchanges: each query with the text of its answer (streamed code pieces joined in fences). */
  private fun turns(history: List<SmlConversation>): List<Pair<String, String>> {
    // Each turn pairs a query with a growing answer; openFence holds the language of the fence
    // open in the current answer, or null when none is open.
    val turns = mutableListOf<Pair<String, StringBuilder>>()
    var openFence: String? = null
    // Closes an open fence with a line of three backticks, adding a newline first if the code
    // didn't end with one; with no turns yet it returns and leaves openFence as it is.
    fun closeFence() {
      val answer = turns.lastOrNull()?.second ?: return
      if (openFence != null) {
        if (!answer.endsWith("\n")) answer.append('\n')
        answer.append("```\n")
        openFence = null
      }
    }
    for (entry in history) {
      when (entry) {
        is SmlConversation.Request -> {
          // A new request closes the previous answer's fence before its turn starts, so a fence
          // never spans two answers.
          closeFence()
          turns += entry.text to StringBuilder()
        }
        is SmlConversation.TextChunk -> {
          closeFence()
          // Text that comes before any request has no turn and is dropped.
          turns.lastOrNull()?.second?.append(entry.text)
        }
        is SmlConversation.CodeChunk -> {
          val answer = turns.lastOrNull()?.second ?: continue
          // A chunk without a language gives the empty string, which still differs from null, so
          // such code still opens a bare fence.
          val language = entry.language?.let { com.android.tools.idea.studiobot.mimetype.markdownLanguageName(it) }.orEmpty()
          // Consecutive code chunks of the same language share one fence; a change of language
          // closes it and opens another, so Kotlin, Kotlin, XML gives two fences, the first
          // holding two pieces.
          if (openFence != language) {
            closeFence()
            // The opening fence must start its own line, so a newline goes after text that didn't
            // end with one.
            if (answer.isNotEmpty() && !answer.endsWith("\n")) answer.append('\n')
            answer.append("```").append(language).append('\n')
            openFence = language
          }
          answer.append(entry.text)
        }
        else -> Unit
      }
    }
    // Closes a fence still open at the end of the history.
    closeFence()
    return turns.map { it.first to it.second.toString() }
  }
}
