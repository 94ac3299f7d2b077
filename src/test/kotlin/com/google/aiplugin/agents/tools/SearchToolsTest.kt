/*
 * Sets up a project with Kotlin, Java and Markdown files and an .aiexclude that lists secret/. The
 * model then calls find_files, grep and code_search in one turn. The test checks that each tool
 * finds the expected file and that nothing under secret/ shows up in the results.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.rag.internal.RagIndexer
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** find_files, grep and code_search, called by the model through the agent runtime on a project of the test's own. */
class SearchToolsTest {
  /**
   * secret/Greeter.kt is also named Greeter.kt and also contains greetUser, so only the exclusion
   * keeps it out of both find_files and grep results.
   */
  private val files =
    mapOf(
      "app/src/main/kotlin/com/example/Greeter.kt" to "package com.example\n\nclass Greeter {\n  fun greetUser(name: String) = \"Hello, \$name\"\n}\n",
      "app/src/main/java/com/example/Counter.java" to "package com.example;\n\npublic class Counter {\n  int countWords(String text) { return text.split(\" \").length; }\n}\n",
      "docs/notes.md" to "Greeting notes\n",
      ".aiexclude" to "secret/\n",
      "secret/Greeter.kt" to "class Hidden { fun greetUser() {} }\n",
    )

  @Test
  fun `find_files, grep and code_search find the project's files and skip excluded ones`() {
    ModelServer().start().use { server ->
      TestIde.withProject(files) { project ->
        val dir = project.basePath!!
        // The companion run answers permission questions with the default "Allow".
        val steps =
          AgentToolRun.run(
            project, server, setOf(ToolSetId.FIND_FILES, ToolSetId.GREP, ToolSetId.CODE_SEARCH),
            """
            call find_files {"query": "*.kt"}
            call grep {"pattern": "greetUser"}
            call code_search {"terms": ["count words"]}
            """.trimIndent(),
          )
        // Steps are picked by tool name, so the order of the calls does not matter. single throws
        // if a tool ran other than once.
        val (find, grep, search) = listOf("find_files", "grep", "code_search").map { name -> steps.single { it.toolName == name } }
        // This requires an indexer instance to exist in the test IDE.
        assertTrue(RagIndexer.getInstance() != null)
        find.response.message.let {
          assertTrue(it.contains("Greeter.kt"), it)
          assertFalse(it.contains("secret"), it)
        }
        grep.response.message.let {
          assertTrue(it.contains("4: fun greetUser(name: String)"), it)
          assertFalse(it.contains("Hidden"), it)
        }
        // The query "count words" is not literal text in any file, yet the reply must name
        // Counter.java, whose method is countWords.
        assertTrue(search.response.message.contains("Counter.java"), search.response.message)
        assertEquals(ToolExecutionStatus.OK, search.response.executionStatus)
      }
    }
  }
}
