package standin.ide

import com.google.aiplugin.agents.planning.PlanningModeManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.wm.ToolWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Test
import testsupport.TestIde

class HostJobsTest {
  @Test
  fun `the assistant's tool window is registered and its factory fills it`() {
    TestIde.withProject { project ->
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!
      var shown = false
      toolWindow.show { shown = true }
      assertTrue(shown)
      assertEquals(1, toolWindow.contentManager.contentCount)
    }
  }

  @Test
  fun `a project service's state survives a restart`() {
    TestIde.application()
    val dir = TestIde.projectDir()
    val project = StandInIde.openProject(dir)
    PlanningModeManager.getInstance(project).markPlanApproved("session-1")
    // Shutting down writes the service's state to the shared config folder, so reopening the same
    // folder reads the approval back.
    TestIde.restart()
    val reopened = StandInIde.openProject(dir)
    try {
      val manager = PlanningModeManager.getInstance(reopened)
      assertTrue(manager.isPlanApproved("session-1").value)
    } finally {
      StandInIde.closeProject(reopened)
    }
  }

  @Test
  fun `input lines open a file with lines selected and run a registered action on that editor`() {
    TestIde.withProject(mapOf("src/A.kt" to "fun a() {\n  val x = 1\n}\n")) { project ->
      val actions = ActionManager.getInstance() as ActionManagerImpl
      val group = actions.getAction("GeminiEditorActionGroup")!!
      fun perform(): Boolean {
        var performed = false
        // invokeAndWait runs the action on the event thread and waits, so performed is set before
        // it is read.
        SwingUtilities.invokeAndWait { performed = actions.perform(group, "test") }
        return performed
      }
      assertTrue((actions.getAction("EditorPopupMenu") as ActionGroup).getChildren(null).contains(group))
      assertFalse(perform(), "no editor is open yet")

      // The :2 suffix picks the file's second line, counted from 1; the next check expects its
      // text without the line break.
      Main.command(project, "open src/A.kt:2")
      assertEquals("  val x = 1", FileEditorManager.getInstance(project).selectedTextEditor!!.selectionModel.selectedText)
      assertTrue(perform())
    }
  }
}
