/*
 * Gives the model the read-file, declaration and usage tool sets over a small project. The project
 * has one valid Kotlin file, one valid Java file and one Kotlin file with a syntax error. The
 * model sends six call lines in one turn, and the test checks the text of each reply. The replies
 * are taken by position, so the assertions depend on the steps coming back in the order the calls
 * were written.
 */
package com.google.aiplugin.agents.tools

import com.google.studiobot.datamodel.tools.ToolSetId
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** Outline, analysis, declarations and usages of Kotlin and Java files, called by the model. */
class CodeToolsTest {
  private val files =
    mapOf(
      "src/com/example/Greeter.kt" to
        "package com.example\n\nclass Greeter {\n  fun greet(name: String): String {\n    return \"Hello, \" + name\n  }\n\n  private fun unused() = 1\n}\n",
      "src/com/example/Main.java" to
        "package com.example;\n\npublic class Main {\n  public static void main(String[] args) {\n    Greeter greeter = new Greeter();\n    System.out.println(greeter.greet(\"you\"));\n  }\n}\n",
      "src/com/example/Broken.kt" to "fun broken() {\n  println(\"x\"\n}\n",
    )

  @Test
  fun `outline, analysis, declaration and usages of Kotlin and Java code`() {
    ModelServer().start().use { server ->
      TestIde.withProject(files) { project ->
        val dir = project.basePath!!
        // The $dir prefix turns each file into the absolute path the tools expect.
        val steps =
          AgentToolRun(project, server, setOf(ToolSetId.READ_FILE, ToolSetId.FIND_DECLARATION, ToolSetId.FIND_USAGE)).ask(
            """
            call read_file_outline {"absolutePath": "$dir/src/com/example/Greeter.kt"}
            call analyze_file {"absolutePath": "$dir/src/com/example/Broken.kt"}
            call analyze_file {"absolutePath": "$dir/src/com/example/Greeter.kt"}
            call find_declaration {"symbol": "com.example.Greeter#greet"}
            call find_usages {"symbol": "greet", "contextFile": "$dir/src/com/example/Greeter.kt"}
            call find_usages {"symbol": "greet", "contextFile": "$dir/src/com/example/Greeter.kt", "include": "src/com/example/**/*.java"}
            """.trimIndent(),
          )
        // Destructuring reads only the first five steps; the sixth, with the include pattern, is
        // read through steps[5] below.
        val (outline, broken, greeter, declaration, usages) = steps.map { it.response.message }
        assertTrue(outline.contains("- Greeter (Lines 3-9)") && outline.contains("- Greeter.greet (Lines 4-6)"), outline)
        assertTrue(broken.contains("ERROR line 2"), broken)
        // The unused-function warning must appear without any ERROR, so warnings and errors must
        // be reported apart.
        assertTrue(greeter.contains("'unused' is never used") && !greeter.contains("ERROR"), greeter)
        // The symbol has the form class#member, and the reply must give its kind and its source
        // line.
        assertTrue(declaration.contains("com.example.Greeter#greet (function)") && declaration.contains("fun greet(name: String): String {"), declaration)
        assertTrue(usages.contains("Main.java") && usages.contains("6: System.out.println(greeter.greet(\"you\"));"), usages)
        // "**/" of an include pattern matches no folder too.
        steps[5].response.message.let { assertTrue(it.contains("Main.java") && it.contains("6: System.out.println(greeter.greet(\"you\"));"), it) }
      }
    }
  }
}
