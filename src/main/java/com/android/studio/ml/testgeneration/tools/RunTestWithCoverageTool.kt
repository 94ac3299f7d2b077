/*
 * Declares the run_test_with_coverage agent tool and the provider that offers it. The annotations
 * give the model the tool's summary, its description and the form of its result. On each call the
 * tool builds a RunTestWithCoverageHandler from the tool context and the parsed arguments, and
 * that handler does the work. The provider returns one tool set that holds only this tool.
 */
package com.android.studio.ml.testgeneration.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.tools.ToolSet
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project

@ToolDescription(
  summary = "Runs a test file with code coverage and returns the line coverage of a production source file.",
  description = "Runs the tests of the test file with the coverage runner and measures which lines of the production file's classes ran.",
)
@ToolResult(description = "JSON: test pass/fail counts and output, coverage percentage, total, covered and missing lines.")
class RunTestWithCoverageTool : Tool<RunTestWithCoverageArgs> {
  override val name = "run_test_with_coverage"

  /**
   * A new handler is made for every call, so nothing held in a handler carries over from one run
   * to the next.
   */
  override fun createHandler(context: ToolContext, args: RunTestWithCoverageArgs): ToolHandler = RunTestWithCoverageHandler(context, args)
}

/** The test-generation tools (tool set RUN_TEST_WITH_COVERAGE); registered on the tools-provider extension point. */
class TestGenerationToolsProvider : ToolsProvider {
  override fun getToolSets(project: Project): List<ToolSet> =
    listOf(
      object : ToolSet {
        override val id = ToolSetId.RUN_TEST_WITH_COVERAGE

        // The project argument is not used, so every project gets the same single tool.
        override fun getTools(project: Project?) = listOf(RunTestWithCoverageTool())
      }
    )
}
