/*
 * Has the default agent's model call run_test_with_coverage on a plain Java test class, then
 * checks the JSON result of the tool. A conversation is created with the default agent
 * configuration and pointed at a local model server. One user query names the test file by
 * relative path and the production file by absolute path. The tool call step is decoded into
 * RunTestWithCoverageResult, and its test counts, line counts and missing lines are compared with
 * what the two test methods execute.
 */
package com.android.studio.ml.testgeneration

import com.android.studio.ml.testgeneration.tools.RunTestWithCoverageResult
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.standInModel
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The model of the tool window's default agent runs a test file with coverage and gets the production file's line coverage back. */
class RunTestWithCoverageTest {
  private val calc =
    """
    public class Calc {
      public int add(int a, int b) {
        return a + b;
      }
      public int sign(int a) {
        if (a < 0) {
          return -1;
        }
        return 1;
      }
    }
    """.trimIndent() + "\n"

  /**
   * Two test methods with no framework annotations; each throws AssertionError when its check
   * fails.
   */
  private val calcTest =
    """
    public class CalcTest {
      public void testAdd() { if (new Calc().add(1, 2) != 3) throw new AssertionError("add"); }
      public void testSign() { if (new Calc().sign(5) != 1) throw new AssertionError("sign"); }
    }
    """.trimIndent() + "\n"

  @Test
  fun `a test file runs with coverage and the unrun line of the production file is reported missing`() {
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("src/Calc.java" to calc, "test/CalcTest.java" to calcTest)) { project ->
        val conversation =
          ConversationManager.getInstance(project).createConversation(AgentConfigurations.default)
        runBlocking {
          // configureWith must come before submitUserQuery, so the query goes to the server at
          // baseUrl.
          conversation.configureWith(standInModel(server.baseUrl), RunConfig(), GenerationConfig.defaultForAgent())
          conversation.submitUserQuery("""call run_test_with_coverage {"testTarget": "test/CalcTest.java", "targetSourceFile": "${project.basePath}/src/Calc.java"}""")
        }
        // The query holds one call, so the trajectory must contain exactly one tool call step.
        val step = conversation.conversationTrajectory.steps.filterIsInstance<ToolCallStep>().single()
        val result = Json.decodeFromString(RunTestWithCoverageResult.serializer(), step.response.message)
        // The test output is shown if either count differs.
        assertEquals(2 to 0, result.testSuccessCount to result.testFailureCount, result.testOutput)
        // Executable lines: the class (its constructor), 3, 6, 7 and 9; the negative branch (7) never ran.
        assertEquals(listOf(5, 4, 80), listOf(result.totalLines, result.coveredLines, result.coveragePercentage))
        assertEquals(listOf(7), result.missingLines)
      }
    }
  }
}
