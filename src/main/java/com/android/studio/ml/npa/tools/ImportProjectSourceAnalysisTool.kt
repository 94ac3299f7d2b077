/*
 * Builds an instruction prompt that asks a sub-agent to study an imported source project and write
 * a feature specification for migrating it to Android, then runs that sub-agent. The tool creates
 * one Handler per call with the call's context and arguments. Handler.run derives the source path
 * under the project root, assembles the prompt, and appends any user feedback. It then picks an
 * agent configuration from the migration profile detected for that path and hands control to
 * runAgent. Results are exposed as a live payload while running and serialized through the
 * immutable payload serializer.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.android.studio.ml.npa.import_.ImportProjectAgentV2
import com.android.studio.ml.npa.import_.MigrationProfileRegistry
import com.google.studiobot.agentsdk.impl.tools.AbstractSubAgentToolHandler
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Tool that analyzes the imported source project and generates a feature specification. */
@ToolDescription(summary = "Create Feature Specification using LLM", examples = [])
class ImportProjectSourceAnalysisTool :
  Tool<ImportProjectSourceAnalysisTool.Args> {

  /**
   * Identifier under which this tool is exposed to the agent framework.
   */
  override val name: String = "source_analysis_tool"

  /**
   * Both fields have defaults, so a call that omits either argument still deserializes; blank
   * feedback means nothing extra is added to the prompt.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "Optional feedback to guide the project brief generation.")
    val feedback: String = "",
    @ToolArgument(description = "A list of image uris")
    val imageUriList: List<String> = emptyList(),
  )

  /**
   * Identifier the framework associates with this tool's payloads; it goes together with the
   * serializer returned by getPayloadSerializer.
   */
  override val serializationId: String = "SubAgentPayload_ImportProjectSourceAnalysisTool_v1"

  override fun getPayloadSerializer(): KSerializer<out ToolCallPayload<Args>> {
    // The payload serializer is built from Args.serializer(), so Args must stay @Serializable for
    // stored payloads to round-trip.
    return ImmutableSubAgentPayload.serializer(Args.serializer())
  }

  override fun createHandler(
    context: ToolContext,
    args: Args,
  ): Handler {
    // A new Handler is made for each call, so each run sees only that call's context and
    // arguments.
    return Handler(context, args)
  }

  class Handler(
    private val context: ToolContext,
    private val args: Args,
  ) : AbstractSubAgentToolHandler() {
    /**
     * Fails fast if the project has no base path, then builds the prompt and blocks in runAgent
     * until the sub-agent finishes.
     */
    override suspend fun run(
      step: MutableToolCallStep,
      trajectory: Trajectory,
    ) {
      // basePath is nullable on a project, and error() throws IllegalStateException, so the tool
      // fails before any prompt is built or agent started.
      val projectRootPath =
        context.project.basePath ?: error("Project base path is null")
      // With a base path of /work/app this gives /work/app/.migration/import/source. The same
      // string is inserted into the prompt and passed to profile detection.
      val sourceProjectPath = "$projectRootPath/.migration/import/source"

      // The rule text is fetched by key and inlined into the prompt, so its wording is managed
      // outside this file.
      val pathSafetyRule = PromptManager.getInstance().getPrompt("importProject/path_safety_rule")

      // Declared as var because feedback may be appended afterwards. trimMargin runs after
      // interpolation: it removes the leading whitespace and "|" from each marked line and drops
      // the blank first and last lines. Lines of interpolated text that lack a "|" prefix stay
      // unchanged. The prompt names the output file relative to the destination root. It tells the
      // agent to link sources with "../" because the spec sits two directories below the project
      // root.
      var prompt =
        """
        |Generate or update a feature specification for migrating the source project to Android in markdown formatting.
        |The specification will contain a number of sections that will be useful during the migration.
        |It will contain 'High-Level Tech Stack', 'Detailed Features Spec', 'Other Considerations' and 'Additional References'
        |
        |$pathSafetyRule
        |
        |CRITICAL FOR SOURCE ANALYSIS:
        | - You MUST use your `write_file` tool to create a file named `.migration/import/feature_specification.md` at the root of the destination project (use the absolute path provided in DESTINATION PROJECT PATH below).
        | - Analyze the source files thoroughly to extract the intended behavior, including non-obvious logic, background processes, data flow, and edge cases.
        | - Ensure all relevant features are covered in the migration brief. Do not restrict the list to a small number of features.
        | - If analysis suggests missing parts, hypothesize what is missing and ask for clarification.
        | - If any parts are not implementable, provide alternatives.
        | - Do NOT generate any mockup images or use the `generate_image` tool.
        | - Do not rely heavily on the app's name to infer visual motifs.
        | - When adding links to source files, keep in mind the feature specification is in the `.migration/import` directory within the project root so you probably need to reference them as `../<relative directory to the project root>`.
        | - Typically, you only need to read the outline of the source file to decide if the file is relevant and understand the structure.
        |
        |In the **High-Level Technical Stack** section:
        | - Only list the absolutely necessary technologies (e.g., Kotlin, Jetpack Compose, core dependencies like Coroutines, key architectural components).
        | - Navigation & Adaptive Strategy: Strictly use **Jetpack Navigation 3** (state-driven) and the **Compose Material Adaptive** library for all layouts.
        |
        |In the **Other Considerations** section:
        | - Include all the information that is not specific to any feature but it's important to be able to accomplish the migration. For example, backend dependencies, authentication, mapping of libraries that do not have an obvious mapping, etc.
        |
        |In the **Detailed Feature Spec** section:
        | - **CRITICAL FOR PATHS**: Any paths to source code, documentation, screenshots, or other assets from the source application documented in this file MUST be relative to the `SOURCE PROJECT PATH` provided below.
        | - This file must contain a thorough analysis of **EVERY** feature in the app. Analyze every file that can contain a feature and document every single feature following the following template:
        |   ```
        |   ## [feature_id] Feature name
        |   ### References
        |   Which *key* elements parts of the source code define this feature (including business logic, UI, potentially generated code, etc). When possible include markdown links to the original sources.
        |   Additionally detail any references to other features that relate to this.
        |   ### Detailed CUJs
        |   Section containing the exact sequence of interactions and expected behaviors that make the feature unique and valuable (e.g., "adding to favorites", "delete with confirmation"). These CUJs will be used later to generate validation scenarios.
        |   ### Navigation
        |   Entry and exit points and the general navigation situation of the feature.
        |   ### Data Model
        |   When applicable all the functionality, backend or storage accesses and useful elements I will need to implement. Include remote and local repositories, and a detailed specification of the needed data elements referencing other features if the sharing data model.
        |   ### UI Specification
        |   Not all features have a UI but most do. If it does, document a high level analysis of the UI. Pay attention to elements like: adaptive layouts, custom UI's that might need porting and highlight any elements that might require special attention during the migration.
        |   Pay particular attention to things like animations, branding colors, highly specialized components or application specific layouts.
        |   Make sure you enumerate all the needed information to replicate accurately the UI and interactions detailed in the CUJs.
        |   ### Testing
        |   If the original source project has tests, document them here so that equivalent tests can be written for the new target project. Make sure to detail the scenarios and logic that these tests cover.
        |   ### Additional information
        |   Other elements that do not qualify in any other sections. This includes, for example things like external dependencies that might be necessary, non-functional requirements.
        |   ```
        |   * If the feature has an Android equivalent (for example Pay methods), detail the Android equivalent.
        |
        |In the **Additional References** section:
        | - If there is documentation anywhere in the project (e.g., README files, design docs), reference them here with their paths or URLs. Include markdown links when possible.
        |
        |SOURCE PROJECT PATH:
        |${sourceProjectPath.trim()}
        |
        |DESTINATION PROJECT PATH:
        |${context.project.basePath}
        """
          .trimMargin()

      // isNotBlank skips empty or whitespace-only feedback such as "  ", so no dangling feedback
      // header is added.
      if (args.feedback.isNotBlank()) {
        // Appended after trimMargin, so the feedback text is kept exactly as given, with no margin
        // stripping.
        prompt += "\n\nTake user's feedback into consideration:\n${args.feedback}"
      }

      // The detected profile chooses the source-analysis agent configuration, so different kinds
      // of source project can be analyzed by differently configured agents.
      val profile = MigrationProfileRegistry.detectMigrationProfile(sourceProjectPath)
      // runAgent comes from AbstractSubAgentToolHandler and drives the sub-agent with the
      // assembled prompt. The lambda wraps the sub-agent's own trajectory, which shadows run's
      // trajectory parameter, in a LiveSubAgentPayload. That payload carries this call's args and
      // the timeline messages shown while running and after completion.
      runAgent(
        step,
        context,
        ImportProjectAgentV2.getSourceAnalysisAgentConfig(profile),
        prompt,
      ) { trajectory ->
        LiveSubAgentPayload(
          args,
          trajectory,
          runningTimelineMessageOverride = "Analyzing source project",
          completedTimelineMessageOverride = "Source project analyzed.",
        )
      }
    }
  }
}
