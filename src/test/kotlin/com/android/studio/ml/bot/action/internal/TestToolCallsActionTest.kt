package com.android.studio.ml.bot.action.internal

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.actionSystem.ActionManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The internal self-test action of tool calls: it adds files to the project and finds them with find_files, grep and code_search. */
class TestToolCallsActionTest {
  @Test
  fun `the registered action's tool calls find the files it adds`() {
    TestIde.withProject { project ->
      val action = ActionManager.getInstance().getAction("TestToolCallsAction") as TestToolCallsAction
      runBlocking {
        action.addFilesToProjectRoot(project)
        val toolContext = ToolContext.create(project, InvocationContext.create(project, "test-session"))
        assertTrue(action.callTools(ToolsProvider.getTools(project), toolContext))
      }
    }
  }
}
