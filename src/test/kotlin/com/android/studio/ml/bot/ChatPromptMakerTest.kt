/*
 * Builds a chat prompt from a session and its context drawer in a project whose .aiexclude names a
 * secret folder. It checks that only the file not excluded is sent. With context sharing set to
 * AlwaysShare, both files are added to the drawer as user attachments, yet neither the context
 * messages nor the last user message's used files include the excluded one. The sharing mode is
 * put back afterwards.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path
import testsupport.TestIde

/**
 * Checks that the aiexclude file filters the files attached to a chat query.
 */
class ChatPromptMakerTest {
  @Test
  fun `files an aiexclude file names are not sent with the chat's query`() {
    // ".aiexclude" lists "secret/", so secret/Keys.kt is excluded and src/Main.kt is not.
    val files = mapOf(".aiexclude" to "secret/\n", "secret/Keys.kt" to "const val API_KEY = \"123\"\n", "src/Main.kt" to "fun main() {}\n")
    TestIde.withProject(files) { project ->
      val settings = StudioBotAppSettings.getInstance()
      // Saved so the finally block can put the sharing mode back.
      val mode = settings.contextSharingMode.value
      // AlwaysShare lets context be sent at all, so a missing file can only come from the
      // exclusion.
      settings.setContextSharingMode(ContextSharingMode.AlwaysShare)
      // Unconfined: the drawer reads the session's kept attachments at once, before the test adds its own.
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
      try {
        runBlocking {
          // createSession returns a nullable session; !! fails the test if none is made.
          val session = SessionManager.getInstance(project).createSession(SessionManager.User.Guest, ResponseMode.Chat, "Files")!!
          val drawer = ContextDrawerState(project, MutableStateFlow(session.sessionInfo), scope)
          val base = Path.of(project.basePath!!)
          // Both files are added as user-added attachments, the excluded one included.
          drawer.addAttachments(
            listOf("secret/Keys.kt", "src/Main.kt").map { LocalFileAttachment(base.resolve(it), it, null, isUserAdded = true) }
          )

          val prompt = ChatPromptMaker.makePrompt(project, "What do these files do?", emptyList(), drawer, emptyList(), session)

          // Gathers the names of all files in every context message.
          val sent = prompt.messages.filterIsInstance<Prompt.ContextMessage>().flatMap { it.files }.map { it.virtualFile.name }
          assertEquals(listOf("Main.kt"), sent)
          // The last message must be the user message, and the files it records as used must also
          // leave out the excluded one.
          assertEquals(listOf("Main.kt"), (prompt.messages.last() as Prompt.UserMessage).chunks.flatMap { it.filesUsed }.map { it.name })
        }
      } finally {
        scope.cancel()
        settings.setContextSharingMode(mode)
      }
    }
  }
}
