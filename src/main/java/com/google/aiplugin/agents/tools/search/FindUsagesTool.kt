/*
 * Defines the find_usages tool. Each call gets a FindUsagesToolHandler with the local file system
 * and caps of 1600 usages found and 160 in the response. The file also holds the usage record the
 * handler collects and the per-file result that formats usages for the response.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem

@ToolDescription(
  summary = "Finds the usages of a symbol (class, function, property) in the project, by kind of usage.",
  instructions = SEMANTIC_RELATIONSHIP_INSTRUCTIONS + PAGINATION_INSTRUCTIONS,
)
@ToolResult(description = BASE_SEARCH_RESULT_DESCRIPTION + "the line and text of each usage, grouped by kind of usage.")
class FindUsagesTool(
  private val maxResults: Int = 1600,
  private val maxResultsInResponse: Int = 160,
) : Tool<FindUsagesArgs> {
  override val name = "find_usages"

  override fun createHandler(context: ToolContext, args: FindUsagesArgs): ToolHandler =
    FindUsagesToolHandler(context, args, LocalFileSystem.getInstance(), maxResults, maxResultsInResponse)

  override fun getPayloadSerializer() = FindUsagesPayload.serializer()

  /** One usage: its kind, file, 1-based line, text, rank (lower first) and content root. */
  data class InternalUsage(val type: String, val file: String, val line: Int, val text: String, val rank: Int, val contentRootPath: String)

  /** The usages in one file. */
  class Usage(override var path: String, override val results: List<UsageInFile>, override val fileSize: String? = null) : SearchToolResult<Usage.UsageInFile> {
    data class UsageInFile(val text: String, val line: Int)

    // Each usage becomes one row of indentation, line number, colon and text. A multi-line text
    // keeps its own newlines, so its later lines get no indentation.
    override fun formatAllResults(indentation: String): String = results.joinToString("") { "$indentation${it.line}: ${it.text}\n" }
  }
}
