/*
 * Drives the update_roadmap tool through a ModelServer with four scripted calls and checks two
 * things: the tool's text replies, and the roadmap.json it saves under the project's .agents
 * folder. The calls build on one roadmap in order. The first defines the plan, the second
 * completes a step, the third adds a step to an existing phase, and the fourth names an unknown
 * step. The saved file is decoded with kotlinx.serialization into Roadmap, so its name, phases and
 * per-step status, message, artifact path and timing can be compared directly.
 */
package com.android.studio.ml.designer

import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import com.google.aiplugin.agents.tools.AgentToolRun
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde
import java.io.File

/** update_roadmap called by the model: the session's roadmap.json gets the plan, then each step's status and time. */
class RoadmapTest {
  @Test
  fun `roadmap defined, steps updated and merged, saved to the session's roadmap file`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        val run = AgentToolRun(project, server, setOf(ToolSetId.UPDATE_ROADMAP))
        // messages[i] is the reply to call i. The second reply counts 1 of 2 finished because s3
        // only joins the roadmap in the third call.
        val messages =
          run.ask(
            """
            call update_roadmap {"stepId": "s1", "status": "RUNNING", "taskName": "Convert layout", "roadmapPhases": [{"name": "Setup", "stepIds": ["s1", "s2"]}], "roadmapSteps": [{"id": "s1", "name": "Read layout"}, {"id": "s2", "name": "Write Compose"}]}
            call update_roadmap {"stepId": "s1", "status": "COMPLETED", "message": "Layout read", "associatedFilePath": "/tmp/report.md"}
            call update_roadmap {"stepId": "s3", "status": "RUNNING", "roadmapPhases": [{"name": "Setup", "stepIds": ["s3"]}], "roadmapSteps": [{"id": "s3", "name": "Verify"}]}
            call update_roadmap {"stepId": "nope", "status": "RUNNING"}
            """.trimIndent()
          ).map { it.response.message }
        assertEquals("Step s1 is COMPLETED; 1 of 2 steps finished.", messages[1])
        // An unknown step id gets a reply starting "No step nope" instead of ending the run.
        assertTrue(messages[3].startsWith("No step nope"), messages[3])
        // Only the file name and its "roadmaps" parent folder are fixed; the session folders above
        // them are searched.
        val file = File(project.basePath, ".agents").walkTopDown().firstOrNull { it.name == "roadmap.json" && it.parentFile.name == "roadmaps" }
        assertNotNull(file)
        val roadmap = Json.decodeFromString<Roadmap>(file!!.readText())
        assertEquals("Convert layout", roadmap.name)
        // The third call's "Setup" phase merges into the existing one: s3 is appended after s1 and
        // s2 and no second phase is made.
        assertEquals(listOf(Roadmap.RoadmapPhase("Setup", listOf("s1", "s2", "s3"))), roadmap.phases)
        val s1 = roadmap.steps.getValue("s1")
        assertEquals(Triple(Roadmap.RoadmapStep.StepStatus.COMPLETED, "Layout read", "/tmp/report.md"), Triple(s1.status, s1.message, s1.artifactPath))
        // Completing s1 records an end time in its step duration.
        assertNotNull(s1.stepDuration.endTimeMillis)
        assertEquals(Roadmap.RoadmapStep.StepStatus.RUNNING, roadmap.steps.getValue("s3").status)
      }
    }
  }
}
