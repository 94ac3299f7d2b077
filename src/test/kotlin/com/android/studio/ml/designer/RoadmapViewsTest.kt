/*
 * Renders the Roadmap panel off-screen in an ImageComposeScene, with its view model fed by the
 * project's RoadmapRepositoryImpl service and that repository's lastUpdatedId. The test then runs
 * three update_roadmap calls with the default agent tool list and waits for the panel's texts to
 * catch up. Collapsing the sidebar should leave a status bar with the running step's state and
 * elapsed time, and clicking "Roadmap" should expand it again. The view model works on a scope
 * owned by the test, which is cancelled after the scene closes.
 */
package com.android.studio.ml.designer

import androidx.compose.ui.ImageComposeScene
import com.android.studio.ml.designer.compose.preview.agents.roadmap.data.RoadmapRepositoryImpl
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.RoadmapPanel
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapViewModel
import com.google.aiplugin.agents.tools.AgentToolRun
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde
import testsupport.awaitTexts
import testsupport.click
import testsupport.node

/** The roadmap views (the Roadmap tool window's sidebar, timeline and status bar) after the agent updates the roadmap. */
class RoadmapViewsTest {
  @Test
  fun `the sidebar shows the steps, their status and the elapsed time, and collapses to the status bar`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        assertNotNull(ToolWindowManager.getInstance(project).getToolWindow("Roadmap"))
        val repository = project.getService(RoadmapRepositoryImpl::class.java)
        // SupervisorJob keeps one failing child from cancelling the view model's other coroutines;
        // the finally block cancels the whole scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val scene = ImageComposeScene(500, 900) { RoadmapPanel(RoadmapViewModel(repository, repository.lastUpdatedId, scope), project) }
        try {
          AgentToolRun(project, server, ToolSetId.defaultAgentToolList).ask(
            """
            call update_roadmap {"stepId": "s1", "status": "RUNNING", "taskName": "Convert layout", "roadmapPhases": [{"name": "Setup", "stepIds": ["s1", "s2"]}], "roadmapSteps": [{"id": "s1", "name": "Read layout"}, {"id": "s2", "name": "Write Compose"}]}
            call update_roadmap {"stepId": "s1", "status": "COMPLETED", "message": "Layout read"}
            call update_roadmap {"stepId": "s2", "status": "RUNNING"}
            """.trimIndent()
          )
          val elapsed = Regex("""\d+s elapsed""")
          // Waits for the third call to show: s2 is then running, so its name and "In progress"
          // appear.
          val texts = scene.awaitTexts { "Write Compose" in it && "In progress" in it }
          // "Step 2 of 2" follows from s2 being the running step among the two defined.
          listOf("Roadmap", "Convert layout", "Step 2 of 2", "Setup", "Read layout", "Completed", "Layout read").forEach { assertTrue(it in texts, "$it: $texts") }
          // Elapsed time is matched by pattern because its value depends on timing, for example
          // "3s elapsed".
          assertTrue(texts.any { elapsed.matches(it) }, texts.toString())

          scene.click(scene.node("Collapse"))
          // Collapsed means the step list is gone, so "Read layout" is absent, while the "Roadmap"
          // header stays.
          val bar = scene.awaitTexts { "Read layout" !in it && "Roadmap" in it }
          assertTrue("In progress" in bar && bar.any { elapsed.matches(it) }, bar.toString())
          // Clicking the "Roadmap" node expands the sidebar, bringing the step names back.
          scene.click(scene.node("Roadmap"))
          scene.awaitTexts { "Read layout" in it }
        } finally {
          scene.close()
          scope.cancel()
        }
      }
    }
  }
}
