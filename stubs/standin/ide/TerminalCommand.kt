// The stand-in IDE's `terminal NAME COMMAND...` input line: a stand-in for the IDE's terminal tool window, which this
// host lacks. It runs COMMAND in the project folder (through `sh -c`) and opens terminal NAME showing the command and
// its output, registered with TerminalService as the IDE's terminal widgets register there (so the chat's query box
// offers it as an @-reference).
package standin.ide

import com.android.studio.ml.TerminalService
import com.intellij.openapi.project.Project
import java.io.File

object TerminalCommand {
  fun run(project: Project, spec: String) {
    val name = spec.substringBefore(' ')
    val command = spec.substringAfter(' ', "").trim()
    if (name.isEmpty() || command.isEmpty()) return println("terminal: usage: terminal NAME COMMAND...")
    val process = ProcessBuilder("sh", "-c", command).directory(File(project.basePath!!)).redirectErrorStream(true).start()
    val text = "$ $command\n" + process.inputStream.bufferedReader().readText()
    TerminalService.getInstance(project).open(name, text)
    println("terminal: $name open, ${text.lines().size - 2} line(s) of output, exit ${process.waitFor()}")
  }
}
