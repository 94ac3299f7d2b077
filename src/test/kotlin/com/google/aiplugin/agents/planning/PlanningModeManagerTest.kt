package com.google.aiplugin.agents.planning

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.controller.planning.editor.MarkdownArtifactCommentingSessionEditor
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.ide.StandInIde
import testsupport.TestIde

/** Planning mode as plugin.xml registers it: the user reviews the agent's implementation plan. */
class PlanningModeManagerTest {
  private fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
      Thread.sleep(20)
    }
  }

  @Test
  fun userReviewsThePlan() {
    TestIde.application()
    val dir = TestIde.projectDir()
    var project = StandInIde.openProject(dir)
    val manager = PlanningModeManager.getInstance(project)
    val planPath = ArtifactDirectory.getOrCreateArtifactDirectory(project, "s1")!!.toNioPath().resolve("implementation_plan.md")
    Files.writeString(planPath, "# Plan\n1. Add a button\n")

    // Opening the session finds the plan the agent wrote and opens it for comments.
    runBlocking { manager.onSessionOpened("s1") }
    val planFile = manager.getPlanFile("s1").value!!
    assertEquals(planPath, planFile.toNioPath())
    val session = MarkdownArtifactCommentingSessionEditor.getInstance().getSession(planFile)!!
    waitFor("the plan text") { session.fileContents.value == "# Plan\n1. Add a button\n" }
    assertTrue(session.commentingEnabled.value)

    // Comments wait until the agent has finished.
    session.addComment("Use a floating action button", 10..21)
    val pending = runBlocking { withTimeout(30_000) { manager.getPendingComments("s1").first() } }
    assertEquals("Add a button", pending.comments.single().markdownText)
    manager.onAgentStart("s1")
    assertFalse(session.canSubmitComments.value)
    manager.onAgentEnd("s1")
    assertTrue(session.canSubmitComments.value)

    // The user's edit of an approved plan goes to the file and withdraws the approval.
    manager.markPlanApproved("s1")
    assertTrue(manager.isPlanApproved("s1").value)
    val edited = "# Plan\n1. Add a floating action button\n"
    waitFor("the edit to withdraw the approval") {
      session.editFileContent(edited)
      !manager.isPlanApproved("s1").value
    }
    waitFor("the edit on disk") { Files.readString(planPath) == edited }
    // The loop above may have sent the edit more than once; the collector takes the rest on the event thread.
    javax.swing.SwingUtilities.invokeAndWait {}

    // Pending comments are handed over once, with the plan's path.
    val (path, comments) = manager.consumePendingComments("s1")!!
    assertEquals(planFile.path, path)
    assertEquals("Use a floating action button", comments.comments.single().comment)
    assertNull(manager.consumePendingComments("s1"))

    // Approval is refused while the agent runs; then it goes to the chat with the pending comments.
    session.addComment("Keep the old button too", 10..21)
    manager.onAgentStart("s1")
    manager.onPlanApproved("s1")
    assertFalse(manager.isPlanApproved("s1").value)
    manager.onAgentEnd("s1")
    manager.onPlanApproved("s1")
    val request = runBlocking { withTimeout(30_000) { BotToolWindowService.getInstance(project).sendUserQueryRequest.first() } }
    assertEquals("The implementation plan has been approved by the user.", request.query)
    val attached = request.attachments.single() as Attachment.PlanComments
    assertEquals(planFile.path, attached.path)
    assertEquals("Keep the old button too", attached.comments.comments.single().comment)
    assertTrue(manager.isPlanApproved("s1").value)

    // An approval is kept across restarts.
    StandInIde.closeProject(project)
    TestIde.restart()
    project = StandInIde.openProject(dir)
    assertTrue(PlanningModeManager.getInstance(project).isPlanApproved("s1").value)
    StandInIde.closeProject(project)
  }
}
