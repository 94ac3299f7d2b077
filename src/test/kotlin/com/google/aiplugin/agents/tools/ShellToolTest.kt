/*
 * Runs the shell tool twice in one approved turn: once with output and a nonzero exit code, and
 * once past its time limit. It then asks again, answers Cancel, and checks that the command never
 * ran.
 */
package com.google.aiplugin.agents.tools

import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** run_shell_command in a pseudo-terminal: the user's approval, output, exit code and time limit. */
class ShellToolTest {
  @Test
  fun `runs approved commands, reports output, exit code and timeout, and not refused ones`() {
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("a.txt" to "alpha\n")) { project ->
        val agent = AgentToolRun(project, server, setOf(ToolSetId.RUN_SHELL_TOOL))
        // The two steps are destructured in the order the calls were written.
        val (ok, slow) =
          agent.ask(
            """
            call run_shell_command {"command": "cat a.txt; echo done; exit 3"}
            call run_shell_command {"command": "sleep 20", "timeoutMillis": 500}
            """.trimIndent(),
          )
        val result = ok.response.message
        // cat and echo give "alpha\ndone" in stdout with the trailing newline trimmed, and the
        // exit code is given as the string "3".
        assertTrue(result.contains("\"stdout\": \"alpha\\ndone\"") && result.contains("\"exitCode\": \"3\""), result)
        // A limit of 500 ms is reported as 0.5 seconds.
        assertEquals("Command timed out after 0.5 seconds.", slow.response.message)

        // "Cancel" picks the option whose label starts with it. On the same instance, only this
        // ask's single step comes back.
        val refused = agent.ask("""call run_shell_command {"command": "touch b.txt"}""", answer = "Cancel").single()
        assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, refused.response.executionStatus)
        // If b.txt is missing, touch never ran, so the refusal came before execution.
        assertTrue(!java.io.File(project.basePath, "b.txt").exists())
      }
    }
  }
}
