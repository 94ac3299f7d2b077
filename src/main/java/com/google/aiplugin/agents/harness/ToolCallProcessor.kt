package com.google.aiplugin.agents.harness

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.argKlass
import com.google.aiplugin.agents.toFunctionCallResponseStatus
import com.google.aiplugin.agents.toPromptFunction
import com.google.aiplugin.agents.logs.AgentLogger
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallApprovals
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.toPromptFunction
import com.google.studiobot.agentsdk.tools.ReflectionUtil
import com.intellij.openapi.project.Project

import kotlinx.coroutines.flow.Flow

/**
 * Builds the function declarations for the available tools and agent tools
 * and dispatches function calls from the model to them.
 */
class ToolCallProcessor(
  private val toolList: Set<Tool<*>>,
  private val agentToolList: Set<AgentTool<*>>,
  private val project: Project,
  private val agentLogger: AgentLogger? = null
) {

  /**
   * Retrieves the list of function declarations for all tools and agent tools.
   *
   * Tools that cannot be converted to a prompt function are skipped.
   * @return A list of prompt functions for the tools followed by the agent tools.
   */
  fun getFunctionDeclaration(): List<Prompt.Function> {
    // Tools whose toPromptFunction() returns null are left out, but every agent tool is declared.
    val functionDeclarations = toolList.mapNotNull { it.toPromptFunction() } +
                               agentToolList.map { it.toPromptFunction() }
    return functionDeclarations
  }

  /**
   * Dispatches a function call to the appropriate handler and manages response emission.
   *
   * @param content The function call content from the model.
   * @param context Current LLM interaction context.
   * @param emitAction Suspending callback to emit action events (calls and responses).
   * @return The function call response.
   */
  suspend fun handleToolCall(
    content: Content.FunctionCall,
    context: InvocationContext,
    emitAction: suspend (Content) -> Unit,
  ): Content.FunctionCallResponse {
    // Plain tools are searched first, so if a tool and an agent tool share a name, the plain tool
    // handles the call.
    val tool = toolList.firstOrNull { it.name == content.name }
    val agentTool = agentToolList.firstOrNull { it.name == content.name }
    val toolContext = ToolContext.create(project, context, ToolCallApprovals.getInstance(project).providerFor(context.sessionId, content.id))
    return if (tool != null) {
      val toolHandler = tool.createToolHandler(toolContext, content)
      val fcWithTool = content.copy(tool = tool, toolHandler = toolHandler)
      handleToolCallAndResponse(
        fcWithTool,
        toolHandler,
        emitAction, )
    } else if (agentTool != null) {
      val toolHandler = createAgentToolHandler(agentTool, toolContext, content)
      val fcWithTool = content.copy(tool = agentTool, toolHandler = toolHandler)

      handleAgentToolCallAndResponse(
        fcWithTool,
        toolHandler,
        toolContext,
        emitAction,
      )
    } else {
      // The requested tool isn't defined. Exit immediately.
      Content.FunctionCallResponse(
        content,
        "name ${content.name} is not defined",
        null,
        null,
        Content.FunctionCallResponse.Status.ERROR_OCCURRED
      )
    }
  }

  private suspend fun handleToolCallAndResponse(
    fcWithTool: Content.FunctionCall,
    toolHandler: ToolHandler,
    emitAction: suspend (Content) -> Unit
  ): Content.FunctionCallResponse {
    // The plain-tool path emits the call itself before running it. The agent-tool path emits only
    // what the sub-agent flow produces.
    emitAction(fcWithTool)
    agentLogger?.logToolCallStart(fcWithTool.id, fcWithTool.name, fcWithTool.args)

    // Catching the exception lets the response still be built, emitted and logged, with the error
    // passed to logToolCallEnd.
    var toolError: Exception? = null
    val toolResponse =
      try {
        toolHandler.handle()
      } catch (e: Exception) {
        toolError = e
        Response.error(e.message, Response.ToolExecutionStatus.ERROR_OCCURRED)
      }

    // Status text is preferred. The error text is used only when status is null.
    val responseText = toolResponse.status ?: toolResponse.error
    val fcResponse =
      Content.FunctionCallResponse(
        fcWithTool,
        responseText,
        toolResponse.blob,
        toolResponse.fileChanges,
        toolResponse.executionStatus.toFunctionCallResponseStatus())

    emitAction(fcResponse)
    agentLogger?.logToolCallEnd(fcWithTool.id, fcWithTool.name, responseText, toolError)

    return fcResponse
  }

  private suspend fun handleAgentToolCallAndResponse(
    fcWithTool: Content.FunctionCall,
    toolHandler: AgentToolHandler,
    toolContext: ToolContext,
    emitAction: suspend (Content) -> Unit,
  ): Content.FunctionCallResponse {
    agentLogger?.logToolCallStart(fcWithTool.id, fcWithTool.name, fcWithTool.args)
    var toolError: Exception? = null
    val resultText =
      try {
        val texts = mutableListOf<Content>()
        // The agent tool runs in a sub-agent context derived from the caller's invocation context.
        val subAgentContext = toolContext.invocationContext.makeSubAgentContext()
        toolHandler
          .run(subAgentContext)
          .collect {
            emitAction(it)
            if (it is Content.TextContent) texts.add(it)
          }
        // Each collected text Content is joined by its string form, one per line.
        val allTexts = texts.joinToString("\n")
        "Agent run finished. Agent text responses:\n${allTexts}"
      } catch (e: Exception) {
        toolError = e
        e.message ?: "Unknown error occurred"
      }

    // The status is OK when the run finished and ERROR_OCCURRED when it threw. A failure also shows
    // in resultText and in the logged toolError.
    val resContent = Content.FunctionCallResponse(fcWithTool, resultText, null, null,
      if (toolError == null) Content.FunctionCallResponse.Status.OK else Content.FunctionCallResponse.Status.ERROR_OCCURRED)
    agentLogger?.logToolCallEnd(fcWithTool.id, fcWithTool.name, resultText, toolError)
    return resContent
  }

  private fun <Args> createAgentToolHandler(
    agentTool: AgentTool<Args>,
    context: ToolContext,
    fc: Content.FunctionCall,
  ): AgentToolHandler {
    // Argument conversion or handler creation failures are not thrown here. They are deferred to
    // InvalidAgentToolInvocationHandler.
    return try {
      val args =
        ReflectionUtil.instantiateArgs(agentTool.argKlass, fc.args)
          as Args

      agentTool.createHandler(context, args)
    } catch (e: Exception) {
      InvalidAgentToolInvocationHandler(agentTool, e)
    }
  }

  /**
   * A handler that fails as soon as run is called. The failure is caught in
   * handleAgentToolCallAndResponse and becomes the response text, along with the tool's
   * description.
   */
  private class InvalidAgentToolInvocationHandler(
    private val tool: AgentTool<*>,
    private val e: Exception,
  ) : AgentToolHandler {
    override suspend fun run(invocationContext: InvocationContext): Flow<Content> {
      throw IllegalArgumentException(
        """
        |Could not invoke ${tool.name}: ${e.message}
        |
        |${tool.name}'s description is as follows:
        |${tool.description}
        """
          .trimMargin()
      )
    }
  }
}
