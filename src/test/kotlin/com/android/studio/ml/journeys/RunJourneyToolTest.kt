/*
 * Calls run_journey through a ModelServer and checks two results: what its sub-agent did on
 * StandInDevice, and what the call returned. The journey's actions are themselves scripted tool
 * calls. StandInDevice keeps a shared list of the actions it receives, which is cleared first so
 * that only this run's actions are compared.
 */
package com.android.studio.ml.journeys

import com.google.aiplugin.agents.tools.AgentToolRun
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.datamodel.tools.ToolSetId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.device.StandInDevice
import standin.modelserver.ModelServer
import testsupport.TestIde

/** run_journey called by the model: its sub-agent drives the device stand-in through the journey's actions. */
class RunJourneyToolTest {
  @Test
  fun `journey actions sent to the device by the sub-agent, its result returned`() {
    StandInDevice.clear()
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        val (step) =
          AgentToolRun(project, server, setOf(ToolSetId.RUN_JOURNEY)).ask(
            """call run_journey {"actions": ["call deploy {}", "call adb_shell_input {\"command\": \"tap 10 20\"}", "call adb_shell_input {\"command\": \"text hello\"}", "call ui_state {}"], "absolutePath": "/p/login.journey.xml", "launchApp": true}"""
          )
        // deploy is logged with the project name and each input command with an "input" prefix;
        // ui_state logs nothing.
        assertEquals(listOf("deploy ${project.name}", "input tap 10 20", "input text hello"), StandInDevice.actions)
        // The reply carries the hierarchy read by ui_state, tagged with the project's app name.
        assertTrue(step.response.message.contains("<hierarchy app=\"${project.name}\">"), step.response.message)
        val payload = step.payload as ImmutableSubAgentPayload<*>
        // Both display texts use only the file name from the absolute path.
        assertEquals("Running journey: login.journey.xml" to "Journey run completed: login.journey.xml", payload.runningDisplayText to payload.completedDisplayText)
      }
    }
  }
}
