/*
 * Searches Material Symbols icon metadata for keywords given by an agent and reports the best
 * matches as a JSON response on the tool call step. The handler fetches the metadata through an
 * injectable suspend function, then scores every icon against the lowercased keywords. It keeps
 * the top three by score. With several matches it pauses and asks the user to pick one; with one
 * match it returns that match; with none it returns an empty array. Every stage also replaces the
 * step payload, so its status moves from Searching to Error, WaitingForChoice, Found or NoResults.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.material.icons.metadata.MaterialIconsMetadata
import com.android.tools.idea.material.icons.metadata.MaterialMetadataIcon
import com.google.aiplugin.agents.AgentNotificationService
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.jetbrains.annotations.VisibleForTesting

/**
 * A tool to search for Material Symbols in the Material Icons metadata.
 */
@ToolDescription(
  summary = "Searches for material symbols matching the given keywords in the Material Icons metadata.",
  description =
    "This tool finds the official Material Symbols metadata and searches for icons whose name or tags match the keywords. It can be used to find the exact icon name before downloading the icon definition via the download_material_symbol_tool",
  examples =
    [
      "find_material_symbols_tool(keywords = listOf(\"settings\", \"gear\"))",
      "find_material_symbols_tool(keywords = listOf(\"home\"))",
    ],
)
@ToolResult(
  description =
    "A JSON array of matching symbol names and their metadata (e.g., tags, categories, score). Returns empty array ([]) if none found. The higher the score, the better the match."
)
class FindMaterialSymbolsTool
@VisibleForTesting
constructor(private val metadataFetcher: suspend () -> MaterialIconsMetadata) :
  Tool<FindMaterialSymbolsArgs> {

  // The no-argument constructor fetches the metadata by downloading it; the injectable fetcher
  // lets tests supply metadata directly.
  constructor() : this({ downloadAndParseMetadata() })

  override val name = TOOL_NAME
  override val serializationId = "FindMaterialSymbolsTool"
  override fun getPayloadSerializer() = Payload.serializer()

  override fun createHandler(
    context: ToolContext,
    args: FindMaterialSymbolsArgs,
  ): ToolHandler {
    return Handler(context, args, metadataFetcher)
  }

  // The choice callback is @Transient, so it is left out of serialized payloads, and a
  // deserialized payload carries null there.
  @Serializable
  data class Payload(
    override val args: FindMaterialSymbolsArgs,
    override val status: MaterialIconSearchStatus = MaterialIconSearchStatus.Searching,
    @Transient override val onChoiceSelected: ((String) -> Unit)? = null,
  ) : ToolCallPayload<FindMaterialSymbolsArgs>, MaterialIconSearchPayload<FindMaterialSymbolsArgs> {
    override val runningDisplayText: String
      get() =
        SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.findMaterialSymbol.running",
          args.keywords.joinToString(),
        )
    override val completedDisplayText: String
      get() =
        SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.findMaterialSymbol.completed",
          args.keywords.joinToString(),
        )
  }

  class Handler(
    private val context: ToolContext,
    private val args: FindMaterialSymbolsArgs,
    private val metadataFetcher: suspend () -> MaterialIconsMetadata,
  ) : ToolHandler {

    /**
     * The payload is set to Searching before the fetch, so the step shows progress while the
     * metadata loads.
     */
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.updatePayload(Payload(args))

      val metadata: MaterialIconsMetadata
      try {
        metadata = metadataFetcher()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        val errorMsg = e.message ?: "Unknown error during metadata handling"
        step.updatePayload(Payload(args, MaterialIconSearchStatus.Error(errorMsg)))
        step.setResponse(Response.error(errorMsg, ToolExecutionStatus.ERROR_OCCURRED))
        return
      }

      val resultsWithScores = parseAndSearch(metadata, args.keywords)
      // The results arrive sorted by descending score, so take(3) keeps the three highest-scoring
      // symbols.
      val searchResults = resultsWithScores.map { (icon, score) ->
        MaterialSymbolSearchResult(icon.name, icon.tags.toList(), score)
      }.take(3)

      // With more than one candidate, the user's choice decides the response, and the callback in
      // the payload forwards the picked name to the pending user request.
      if (searchResults.size > 1) {
        val options = searchResults.map { ChoiceOption(it.name, it.tags) }
        val userRequest = RunUserRequest()
        step.updatePayload(
          Payload(args, MaterialIconSearchStatus.WaitingForChoice(options)) { chosenName ->
            userRequest.sendUserRequestResult(chosenName)
          }
        )
        
        AgentNotificationService.notifyWaitingForUserInput(context.project)
        val chosenName = try {
            context.requestUserInput(step, userRequest)
        } finally {
            if (!context.project.isDisposed) {
                AgentNotificationService.dismissWaitingForUserInput(context.project)
            }
        }
        // A name that matches no candidate falls back to the top-scoring result rather than
        // failing.
        val chosenResult = searchResults.firstOrNull { it.name == chosenName } ?: searchResults[0]
        step.updatePayload(Payload(args, MaterialIconSearchStatus.Found(chosenResult.name)))
        // Only the chosen symbol is returned, wrapped in a one-element array.
        step.setResponse(Response.success(GSON.toJson(listOf(chosenResult))))
      } else if (searchResults.isNotEmpty()) {
        step.updatePayload(Payload(args, MaterialIconSearchStatus.Found(searchResults[0].name)))
        step.setResponse(Response.success(GSON.toJson(searchResults)))
      } else {
        step.updatePayload(Payload(args, MaterialIconSearchStatus.NoResults))
        step.setResponse(Response.success(GSON.toJson(emptyList<MaterialSymbolSearchResult>())))
      }
    }
  }

  // GSON serializes these three fields as the objects in the JSON array response.
  private data class MaterialSymbolSearchResult(
    val name: String,
    val tags: List<String>,
    val score: Int,
  )

  companion object {
    const val TOOL_NAME = "find_material_symbols_tool"

    /**
     * Each keyword adds one tier per icon: 5 for an exact name, 3 for a partial name or exact tag,
     * 1 for a partial tag. For keywords ["home", "house"] and an icon named "home" tagged "house",
     * the total is 5 + 3 = 8.
     */
    internal fun parseAndSearch(
      metadata: MaterialIconsMetadata,
      keywords: List<String>,
    ): List<Pair<MaterialMetadataIcon, Int>> {
      val lowerKeywords = keywords.map { it.lowercase() }
      val iconScores = mutableMapOf<MaterialMetadataIcon, Int>()

      // With no keywords, every icon would score 0, so the search returns empty immediately.
      if (lowerKeywords.isEmpty()) return emptyList()

      for (icon in metadata.icons) {
        val lowerIconName = icon.name.lowercase()
        val lowerTags = icon.tags.map { it.lowercase() }

        var totalScore = 0
        for (keywordLower in lowerKeywords) {
          val score =
            when {
              // Exact name matches are the best possible
              lowerIconName == keywordLower -> 5
              // Partial name matches and exact tag matches are highly relevant
              lowerIconName.contains(keywordLower) -> 3
              lowerTags.contains(keywordLower) -> 3
              // Partial tag matches are lower
              lowerTags.any { it.contains(keywordLower) } -> 1
              else -> 0
            }
          if (score > 0) {
            totalScore += score
          }
        }
        // Icons that match no keyword are dropped, so every returned score is at least 1.
        if (totalScore > 0) {
          iconScores[icon] = totalScore
        }
      }

      // Entries sharing a name collapse to their highest score before sorting, so each name
      // appears once.
      return iconScores.entries
        .groupBy { it.key.name }
        .mapNotNull { (_, iconsWithScores) ->
          // Pick the highest-scoring version of each unique icon
          iconsWithScores.maxByOrNull { it.value }
        }
        .sortedByDescending { it.value }
        .map { Pair(it.key, it.value) }
    }

    /**
     * The blocking download runs on the IO dispatcher to keep it off the caller's thread.
     */
    internal suspend fun downloadAndParseMetadata(): MaterialIconsMetadata {
      return withContext(Dispatchers.IO) { downloadAndParseMetadataBlocking() }
    }
  }
}
