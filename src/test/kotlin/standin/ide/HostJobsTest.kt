package standin.ide

import com.google.aiplugin.agents.planning.PlanningModeManager
import com.intellij.openapi.wm.ToolWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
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
    TestIde.restart()
    val reopened = StandInIde.openProject(dir)
    try {
      val manager = PlanningModeManager.getInstance(reopened)
      assertTrue(manager.isPlanApproved("session-1").value)
    } finally {
      StandInIde.closeProject(reopened)
    }
  }
}
