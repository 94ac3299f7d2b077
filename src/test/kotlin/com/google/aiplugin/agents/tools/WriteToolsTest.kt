/*
 * Drives the grep, write and replace tools through one AgentToolRun whose asks share a
 * conversation. The first test checks a write, an exact replacement, and the diff counts of an SQL
 * file whose lines start with "--". It then makes an outside change between two writes and checks
 * that the second is refused, as is a write to an .aiexclude'd file. The second test checks that
 * ambiguous or missing replacement targets leave the file as it was.
 */
package com.google.aiplugin.agents.tools

import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The model finds a file with grep, then writes and edits files; edits of changed or excluded files are refused. */
class WriteToolsTest {
  @Test
  fun `grep then write_file and replace_file_content change the project's files`() {
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("src/Greeter.kt" to "class Greeter {\n  fun greet() = \"Hello\"\n}\n", "src/rows.sql" to "-- all rows\nSELECT 1;\n", ".aiexclude" to "secret.txt\n", "secret.txt" to "s\n")) { project ->
        val dir = project.basePath!!
        val tools = setOf(ToolSetId.GREP, ToolSetId.WRITE_FILE, ToolSetId.REPLACE_TEXT)
        // One instance serves every ask below, and its seen counter makes each ask return only its
        // own steps.
        val agent = AgentToolRun(project, server, tools)
        val steps =
          agent.ask(
            """
            call grep {"pattern": "fun greet"}
            call write_file {"absolutePath": "$dir/src/Notes.md", "text": "# Notes\n"}
            call replace_file_content {"absolutePath": "$dir/src/Greeter.kt", "replacementChunks": [{"targetContent": "\"Hello\"", "replacementContent": "\"Hi\"", "startLine": 2, "endLine": 2}]}
            """.trimIndent(),
          )
        assertTrue(steps.single { it.toolName == "grep" }.response.message.contains("fun greet()"))
        assertEquals("# Notes\n", File("$dir/src/Notes.md").readText())
        assertEquals("class Greeter {\n  fun greet() = \"Hi\"\n}\n", File("$dir/src/Greeter.kt").readText())
        // A changed line that starts with "--" is a line of the diff, not a file header.
        val sql = agent.ask("""call write_file {"absolutePath": "$dir/src/rows.sql", "text": "-- every row\nSELECT 1;\n"}""").single()
        // The payload is cast to FileEditToolPayload to read its diff; the !! requires the diff to
        // be present.
        val diff = (sql.payload as FileEditToolPayload<*>).diffInfo!!
        assertEquals(listOf(1, 1), listOf(diff.plus, diff.minus), diff.diffString)

        // Someone else changes the file between two writes of the agent: the second is refused; an excluded file is refused too.
        val notes = File("$dir/src/Notes.md")
        // The callback runs after each finished tool call. After the first write leaves "one", it
        // writes "two" and moves the modification time 2 seconds ahead, so the change shows even
        // at a coarse timestamp resolution.
        val again =
          agent.ask(
            """
            call write_file {"absolutePath": "$dir/src/Notes.md", "text": "one\n"}
            call write_file {"absolutePath": "$dir/src/Notes.md", "text": "three\n"}
            call write_file {"absolutePath": "$dir/secret.txt", "text": "x\n"}
            """.trimIndent(),
          ) { step -> if (step.toolName == "write_file" && notes.readText() == "one\n") notes.writeText("two\n").also { notes.setLastModified(notes.lastModified() + 2000) } }
        // Index 1 is the second write, the one made after the outside change.
        assertEquals(ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE, again[1].response.executionStatus, again[1].response.toString())
        // The refused write left the outside text "two" in place.
        assertEquals("two\n", notes.readText())
        // secret.txt is listed in .aiexclude, so the write is refused as rejected even though the
        // user's answer is "Allow".
        assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, again[2].response.executionStatus, again[2].response.toString())
        assertEquals("s\n", File("$dir/secret.txt").readText())
      }
    }
  }

  @Test
  fun `replacement chunks that match nowhere or more than once are not applied`() {
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("a.txt" to "x\nx\ny\n")) { project ->
        val path = "${project.basePath}/a.txt"
        // The second call is destructured as failed and the first as partial.
        val (partial, failed) =
          AgentToolRun(project, server, setOf(ToolSetId.REPLACE_TEXT)).ask(
            """
            call replace_file_content {"absolutePath": "$path", "replacementChunks": [{"targetContent": "x", "replacementContent": "z", "startLine": 1, "endLine": 2}, {"targetContent": "y", "replacementContent": "w", "startLine": 3, "endLine": 3}]}
            call replace_file_content {"absolutePath": "$path", "replacementChunks": [{"targetContent": "q", "replacementContent": "r", "startLine": 1, "endLine": 3}]}
            """.trimIndent(),
          )
        assertTrue(partial.response.message.startsWith("Partial edit applied") && partial.response.message.contains("occurs 2 times"), partial.response.message)
        assertEquals(ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE, failed.response.executionStatus)
        // Trace: "x\nx\ny\n" becomes "x\nx\nw\n". Only the first call's second chunk took effect.
        assertEquals("x\nx\nw\n", File(path).readText())
      }
    }
  }
}
