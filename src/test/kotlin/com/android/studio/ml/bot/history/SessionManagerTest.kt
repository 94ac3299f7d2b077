/*
 * Checks that chat history is written under the project's data directory and survives closing and
 * reopening the project. One chat session for a signed-in user holds one entry of each kind used
 * here: request, text, code, citations, error and end of message. A second session belongs to the
 * guest in Agent mode. After reopening, the test checks that listings are split by user and mode,
 * that the restored entries equal the originals, and that deleting a session empties its listing.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.util.TextRange
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.ide.StandInIde
import testsupport.TestIde

class SessionManagerTest {
  private val alice = SessionManager.User.Authenticated(Authenticator.ProfileInfo("alice@example.com"))

  @Test
  fun `sessions are kept per user and mode and read back after the project is reopened`() {
    val dir = TestIde.projectDir()
    TestIde.application()
    // Shared by the model chunks, while the error and end-of-message chunks use SmlMetadata.NONE,
    // so both kinds are checked after the round trip.
    val metadata = SmlMetadata(modelProviderClass = "p", modelId = "m1", modelDisplayName = "Model One")
    val entries =
      listOf(
        SmlConversation.Request("How do I log?", "c1", markdown = true),
        SmlConversation.TextChunk("Use **Log.d**:", "c1", metadata),
        SmlConversation.CodeChunk("Log.d(TAG, msg)", "c1", metadata, MimeType.KOTLIN, actions = listOf(CodeBlockAction.INSERT_AT_CURSOR)),
        SmlConversation.CitationsChunk("c1", listOf(Citation.Web(CitationAction.CITE_INDIRECT, "https://example.com", TextRange(1, 4))), metadata),
        SmlConversation.ErrorChunk("c1", ModelError.ServerSideRateLimit("quota"), SmlMetadata.NONE),
        SmlConversation.EndOfMessage("c1", SmlMetadata.NONE),
      )

    var project = StandInIde.openProject(dir)
    val manager = SessionManager.getInstance(project)
    val chat = manager.createSession(alice, ResponseMode.Chat, "Logging")!!
    entries.forEach { chat.addEntry(it) }
    manager.createSession(SessionManager.User.Guest, ResponseMode.Agent, "Guest agent")!!
    // The file is found by the session id and is named <id>.bin.
    val file = sessionFile(project, chat.sessionInfo.id!!)
    // The file is written in the background, so the test waits until it holds one line per entry,
    // six here, before closing the project.
    waitFor { Files.exists(file) && Files.readAllLines(file).size == entries.size }
    StandInIde.closeProject(project)

    project = StandInIde.openProject(dir)
    val reopened = SessionManager.getInstance(project)
    assertEquals(listOf("Logging"), reopened.availableSessions(alice, ResponseMode.Chat).map { it.title })
    // The signed-in user has no Agent session, and the guest's Agent session must not show up in
    // that user's listing.
    assertEquals(emptyList<String?>(), reopened.availableSessions(alice, ResponseMode.Agent).map { it.title })
    assertEquals(listOf("Guest agent"), reopened.availableSessions(SessionManager.User.Guest, ResponseMode.Agent).map { it.title })

    val info = reopened.availableSessions(alice, ResponseMode.Chat).single()
    val restored = reopened.getSession(alice, info)!!.entries.value
    // The whole entry list must compare equal after the round trip, including code actions,
    // citations and the error.
    assertEquals(entries, restored)

    reopened.deleteSession(alice, info)
    assertTrue(reopened.availableSessions(alice, ResponseMode.Chat).isEmpty())
    StandInIde.closeProject(project)
  }

  /**
   * Walks the history root under the project data path for the first file named <id>.bin; get()
   * throws if none exists.
   */
  private fun sessionFile(project: com.intellij.openapi.project.Project, id: String): Path =
    Files.walk(com.intellij.openapi.project.ProjectUtil.getProjectDataPath(project, SessionManagerImpl.HISTORY_STORAGE_ROOT_DIR))
      .use { paths -> paths.filter { it.fileName.toString() == "$id.bin" }.findFirst().get() }

  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      // check throws IllegalStateException once 30 seconds have passed without the condition
      // holding.
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
