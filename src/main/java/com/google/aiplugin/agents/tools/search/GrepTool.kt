/*
 * Defines the grep tool and picks its handler on each call from the active RAG indexer. With a
 * BM25 indexer, Bm25GrepToolHandler also receives the indexer; otherwise the plain GrepToolHandler
 * runs. Both handlers get the same caps: 1600 results found and 160 in the response.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.rag.bm25.Bm25GrepToolHandler
import com.google.aiplugin.rag.bm25.Bm25Indexer
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult

@ToolDescription(
  summary = "Searches the content of the project's files for a text or regular expression.",
  description = "Lists the matching lines, grouped by content root and file, with their line numbers.",
  instructions =
    """Use this tool to find where a text occurs in the project. A pattern without regular-expression characters is matched literally.

If the search results exceed the response limit, the tool dumps all results into a plain text file, and specifies the file's absolute path in the response; each line of it is one result:
<file_path>: <line>: <matching_text>""",
)
@ToolResult(description = "A formatted plain text string with the matching lines grouped by semantic root and file.")
class GrepTool(
  private val maxResults: Int = 1600,
  private val maxResultsInResponse: Int = 160,
) : Tool<GrepToolArgs> {
  override val name = "grep"

  /** With the BM25 index active, grep results are fused with BM25 hits. */
  override fun createHandler(context: ToolContext, args: GrepToolArgs): ToolHandler {
    // The indexer is checked on every call, so a change of indexer applies to the next call
    // without recreating the tool.
    val indexer = RagIndexer.getInstance()
    return if (indexer is Bm25Indexer) {
      Bm25GrepToolHandler(indexer, context, args, maxResults, maxResultsInResponse)
    } else {
      GrepToolHandler(context, args, maxResults, maxResultsInResponse)
    }
  }

  /**
   * The payload type is GrepPayload whichever handler runs.
   */
  override fun getPayloadSerializer() = GrepPayload.serializer()

  /** One matching line: file path, 1-based line (-1 for a whole-file hit), text, content root. */
  data class InternalGrepResult(val file: String, val line: Int, val text: String, val contentRootPath: String = "")
}
