/*
 * Declares the check_todos_and_fixmes agent tool. The description annotations tell the model what
 * the tool does and returns, and each call gets its own CheckTodosAndFixmesHandler that does the
 * search. Results are capped at maxResults found and maxResultsInResponse sent back.
 */
package com.android.studio.ml.npa.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.Serializable

@ToolDescription(
  summary = "Lists the TODO and FIXME comments of the project or of one directory.",
  description = "Lists the comment lines holding TODO or FIXME, grouped by content root and file, with their line numbers.",
)
@ToolResult(description = "A formatted plain text string with the TODO/FIXME lines grouped by semantic root and file.")
class CheckTodosAndFixmesTool(
  private val maxResults: Int = 1600,
  private val maxResultsInResponse: Int = 160,
) : Tool<CheckTodosAndFixmesArgs> {
  /**
   * The name the agent uses to call this tool.
   */
  override val name = "check_todos_and_fixmes"

  /**
   * Both limits are passed to the handler unchanged, 1600 and 160 by default.
   */
  override fun createHandler(context: ToolContext, args: CheckTodosAndFixmesArgs): ToolHandler =
    CheckTodosAndFixmesHandler(context, args, maxResults, maxResultsInResponse)

  /**
   * Lets CheckTodosAndFixmesPayload be stored and restored with the call.
   */
  override fun getPayloadSerializer() = CheckTodosAndFixmesPayload.serializer()

  /** One TODO/FIXME line: file path, 1-based line, text, content root. */
  @Serializable
  data class InternalResult(val file: String, val line: Int, val text: String, val contentRootPath: String = "")
}
