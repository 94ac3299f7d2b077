/*
 * Supplies the agent SDK with the plugin's tools, grouped into ten tool sets keyed by ToolSetId.
 * getToolSets returns the sets in a fixed order. Each set is a small anonymous ToolSet built by
 * the private set helper, which does not create its tools until getTools is called. READ_FILE is
 * the only set with two tools: the outline reader and the file analyzer.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.tools.analyze.AnalyzeFileTool
import com.google.aiplugin.agents.tools.read.ReadFileOutlineTool
import com.google.aiplugin.agents.tools.execute.RunShellCommandTool
import com.google.aiplugin.agents.tools.search.FindDeclarationTool
import com.google.aiplugin.agents.tools.search.FindUsagesTool
import com.google.aiplugin.agents.tools.search.GrepTool
import com.google.aiplugin.agents.tools.write.ReplacementChunkTool
import com.google.aiplugin.agents.tools.write.WriteFileTool
import com.google.aiplugin.rag.bm25.Bm25FindFilesTool
import com.google.aiplugin.rag.bm25.Bm25SearchTool
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.impl.tools.AskUserTool
import com.google.studiobot.agentsdk.tools.ToolSet
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project

/** The agent tools over the open project, by tool set; registered on the tools-provider extension point. */
class AgentToolsProvider : ToolsProvider {
  /**
   * Builds a new list on each call and does not use the project argument; no tool is created here,
   * only the lambdas that make them.
   */
  override fun getToolSets(project: Project): List<ToolSet> =
    listOf(
      set(ToolSetId.READ_FILE) { listOf(ReadFileOutlineTool(), AnalyzeFileTool()) },
      set(ToolSetId.WRITE_FILE) { listOf(WriteFileTool()) },
      set(ToolSetId.REPLACE_TEXT) { listOf(ReplacementChunkTool()) },
      set(ToolSetId.GREP) { listOf(GrepTool()) },
      set(ToolSetId.FIND_FILES) { listOf(Bm25FindFilesTool()) },
      set(ToolSetId.CODE_SEARCH) { listOf(Bm25SearchTool()) },
      set(ToolSetId.FIND_DECLARATION) { listOf(FindDeclarationTool()) },
      set(ToolSetId.FIND_USAGE) { listOf(FindUsagesTool()) },
      set(ToolSetId.RUN_SHELL_TOOL) { listOf(RunShellCommandTool()) },
      set(ToolSetId.ASK_USER) { listOf(AskUserTool()) },
    )

  /**
   * getTools ignores its project argument and calls the lambda each time, so every call returns
   * new tool instances rather than shared ones.
   */
  private fun set(id: ToolSetId, tools: () -> List<Tool<*>>): ToolSet =
    object : ToolSet {
      override val id = id

      override fun getTools(project: Project?) = tools()
    }
}
