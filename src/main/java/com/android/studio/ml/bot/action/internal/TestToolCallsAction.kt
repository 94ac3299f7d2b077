/*
 * Seeds three known files into the project root, then runs three agent tool calls and checks that
 * each response mentions an expected file name, logging a single pass or fail. `actionPerformed`
 * launches a coroutine that calls `addFilesToProjectRoot` first, so the files exist and are
 * indexed before `callTools` runs. `toolCalls` and `expectedToolCallResponse` are paired by index,
 * so their order and length must stay aligned.
 */
package com.android.studio.ml.bot.action.internal

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.argSerializer
import com.google.gson.Gson
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.Json

/** Testing action for tool calls. */
internal class TestToolCallsAction : DumbAwareAction() {
  val logger = thisLogger()

  /**
   * The name is matched against `Tool.name`, and the args map is turned into JSON before the
   * tool's own serializer decodes it.
   */
  private data class ToolCallInvocation(val name: String, val args: Map<String, Any?>)

  /**
   * Each entry is checked against `expectedToolCallResponse` at the same index; adding a call
   * without a matching expected entry makes `callTools` throw an index-out-of-bounds exception.
   */
  private val toolCalls =
    listOf(
      ToolCallInvocation("find_files", mapOf("query" to "FirstFileAddedByToolCallTest.md")),
      ToolCallInvocation("grep", mapOf("pattern" to "kotlinPrint")),
      ToolCallInvocation("code_search", mapOf("terms" to listOf("TestTextComponent")))
    )
  /**
   * Each value is checked as a substring of the response text, not compared for equality.
   */
  private val expectedToolCallResponse =
    listOf(
      "FirstFileAddedByToolCallTest.md",
      "SecondKotlinFileAddedByToolCallTest.kt",
      "ThirdJavaFileAddedByToolCallTest.java",
    )

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Runs update checks on a background thread instead of the UI thread.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    // The steps run in this order so the tools search a project that already holds the seeded
    // files and refreshed caches.
    currentThreadCoroutineScope().launch {
      addFilesToProjectRoot(project)
      val invocationContext = InvocationContext.create(project, "test-session")
      val toolContext = ToolContext.create(project, invocationContext)
      val tools = ToolsProvider.getTools(project)
      if (callTools(tools, toolContext)) {
        logger.info("PASS: All tool calls in TestToolCallsAction had expected responses")
      } else {
        logger.error(
          "FAIL: Some tool calls in TestToolCallsAction did not have expected responses"
        )
      }
    }
  }

  /**
   * Returns false at the first response that lacks its expected text, without running the
   * remaining calls. A tool that is not found is logged and skipped but does not cause a failure.
   */
  @OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
  internal suspend fun callTools(tools: Set<Tool<*>>, toolContext: ToolContext): Boolean {
    val gson = Gson()
    for ((i, toolCall) in toolCalls.withIndex()) {
      val tool = tools.find { it.name == toolCall.name }
      if (tool == null) {
        logger.error("Tool not found: ${toolCall.name}")
        continue
      }
      // For example, the first call becomes {"query":"FirstFileAddedByToolCallTest.md"}, which the
      // tool's `argSerializer` then decodes into its typed argument object.
      val gsonToJson = gson.toJson(toolCall.args)
      val actualArgs =
        Json.decodeFromString<Any>(tool.argSerializer as DeserializationStrategy<Any>, gsonToJson)
      // The cast to `Tool<Any>` lets `createHandler` accept the argument object decoded as `Any`.
      @Suppress("UNCHECKED_CAST") val toolHandler = (tool as Tool<Any>).createHandler(toolContext, actualArgs)
      val response = toolHandler.handle()
      val expectedResponse = expectedToolCallResponse[i]
      logger.info("Tool ${toolCall.name}. Expected: $expectedResponse, response: ${response.text()}")
      if (!response.text().contains(expectedResponse)) {
        return false
      }
    }
    return true
  }

  /**
   * Returns early, creating nothing, when no project directory can be guessed; existing files with
   * these names are reused and overwritten.
   */
  internal suspend fun addFilesToProjectRoot(project: Project) {
    val projectDir = ProjectUtil.guessProjectDir(project) ?: return
    // project dir is a VirtualFile
    logger.info("ProjectDir: $projectDir")
    // Creating and writing virtual files must happen inside a write action; the action's scope is
    // passed as the requestor.
    writeAction {
      // create files in the project directory
      val file1 = findOrCreateFile(projectDir, this, "FirstFileAddedByToolCallTest.md")
      val file2 = findOrCreateFile(projectDir, this, "SecondKotlinFileAddedByToolCallTest.kt")
      val file3 = findOrCreateFile(projectDir, this, "ThirdJavaFileAddedByToolCallTest.java")
      // write content to the files
      file1.setBinaryContent(
        "This is the content of the first markdown file.".toByteArray(Charsets.UTF_8)
      )
      file2.setBinaryContent(
        """fun kotlinPrintTestInSecondFile() { println("This is the content of the second Kotlin file.") }"""
          .toByteArray(Charsets.UTF_8)
      )
      file3.setBinaryContent(
        """public class ThirdJavaFileAddedByToolCallTest { String getTextFromComponent() { return null; } }"""
          .toByteArray(Charsets.UTF_8)
      )
    }

    // Runs on the IO dispatcher because the refresh is synchronous and recursive, and it blocks
    // until the disk state is loaded.
    withContext(Dispatchers.IO) {
      // Refreshes virtual file system
      ProjectUtil.guessProjectDir(project)?.let {
        VfsUtil.markDirtyAndRefresh(/* async= */ false, /* recursive= */ true, /* reloadChildren= */ true, it)
      }
      // Clears caches to ensure new files are visible immediately
      PsiManager.getInstance(project).dropPsiCaches()
      DaemonCodeAnalyzer.getInstance(project).restart()
    }
  }

  /**
   * Reuses an existing child with this name so repeated runs do not fail on creation.
   */
  private fun findOrCreateFile(projectDir: VirtualFile, requestor: Any?, name: String): VirtualFile {
    return projectDir.findChild(name) ?: projectDir.createChildData(requestor, name)
  }
}
