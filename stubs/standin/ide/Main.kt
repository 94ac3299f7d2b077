// The stand-in IDE's start: `main(PROJECT_DIR)` boots the application from plugin.xml, opens the project (running
// its startup activities), starts the stand-in model server, opens the window, and then takes lines on standard
// input for what a user does by mouse: `open PATH[:LINE[-LINE]]`, `action ID`, `settings NAME`, `commit`, `quit`, and
// for what the user types into the assistant's query box: `ask TEXT` (sent as the query box sends it; the turn's
// steps are printed when it ends); `terminal NAME COMMAND...` opens a terminal (TerminalCommand).
package standin.ide

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import standin.modelserver.ModelServer
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

object Main {
  private var window: IdeWindow? = null
  private var modelServer: ModelServer? = null

  @JvmStatic
  fun main(args: Array<String>) {
    val dir = Path.of(args.firstOrNull() ?: System.getProperty("project.dir") ?: ".").toAbsolutePath().normalize()
    val server = ModelServer().start()
    modelServer = server
    System.setProperty(ModelServer.PORT_PROPERTY, server.port.toString())
    // The code-assist server (account, tiers, quota, generation) is the stand-in server too.
    if (System.getProperty("studio.ml.aicode.url") == null) System.setProperty("studio.ml.aicode.url", server.baseUrl)
    if (System.getProperty("aiplugin.serviceusage.url") == null) System.setProperty("aiplugin.serviceusage.url", server.baseUrl)
    println("model server: ${server.baseUrl}")
    StandInIde.application()
    runCatching { ModelServerSettings.pointAt(server) }.onFailure { println("model settings: not pointed at the stand-in server: $it") }
    val project = StandInIde.openProject(dir)
    println("project: ${project.name} at ${project.basePath}")
    if (java.awt.GraphicsEnvironment.isHeadless()) {
      println("no display: the window needs one (run under Xvfb: xvfb-run -a ...); input lines still work")
    } else {
      SwingUtilities.invokeAndWait { window = IdeWindow(project).also { it.build() } }
    }
    println("ready")
    val input = System.`in`.bufferedReader()
    while (true) {
      val line = input.readLine() ?: break
      try {
        if (!command(project, line.trim())) break
      } catch (e: Throwable) {
        println("error: $e")
      }
    }
    quit()
  }

  /** Runs one input line; false on quit. */
  fun command(project: Project, line: String): Boolean {
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    when (word) {
      "" -> {}
      "quit", "exit" -> return false
      "open" -> open(project, rest)
      "action" -> action(rest)
      "commit" -> SwingUtilities.invokeLater { CommitDialog(project).show() }
      "settings" -> SettingsDialog.show(project, rest.ifEmpty { null }, null)
      "ask" -> AskCommand.ask(project, rest)
      "newproject" -> standin.npw.NewProjectWizard.fromStart(project, rest)
      "agent", "accept", "reject", "changes", "revert" -> AgentCommand.run(project, word, rest)
      "terminal" -> TerminalCommand.run(project, rest)
      else -> println("unknown command: $line (open PATH[:LINE[-LINE]], action ID, settings NAME, commit, ask TEXT, newproject SOURCE [INSTRUCTIONS], agent TEXT, accept, reject, changes, revert, terminal NAME COMMAND..., quit)")
    }
    return true
  }

  private fun open(project: Project, spec: String) {
    val match = Regex("^(.*?)(?::(\\d+)(?:-(\\d+))?)?$").find(spec)!!
    val pathText = match.groupValues[1]
    val path = Path.of(project.basePath!!).resolve(pathText).normalize()
    val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: run {
      println("open: no file $path")
      return
    }
    var editor: Editor? = null
    SwingUtilities.invokeAndWait {
      FileEditorManager.getInstance(project).openFile(file, true)
      editor = FileEditorManager.getInstance(project).selectedTextEditor
      val first = match.groupValues[2].toIntOrNull()
      val ed = editor
      if (first != null && ed != null && ed.document.lineCount > 0) {
        val last = match.groupValues[3].toIntOrNull() ?: first
        val doc = ed.document
        val startLine = (first - 1).coerceIn(0, doc.lineCount - 1)
        val endLine = (last - 1).coerceIn(startLine, doc.lineCount - 1)
        ed.selectionModel.setSelection(doc.getLineStartOffset(startLine), doc.getLineEndOffset(endLine))
        ed.contentComponent.requestFocusInWindow()
      }
    }
    println("open: ${file.path}" + (editor?.selectionModel?.selectedText?.let { " (selected ${it.lines().size} lines)" } ?: ""))
  }

  fun action(id: String) {
    val action = ActionManager.getInstance().getAction(id) ?: run {
      println("action: no action $id")
      return
    }
    // Later on the event thread, so an action that opens a modal dialog does not stop the reading of input.
    SwingUtilities.invokeLater {
      val performed = try {
        (ActionManager.getInstance() as ActionManagerImpl).perform(action, ActionPlaces.KEYBOARD_SHORTCUT)
      } catch (e: Throwable) {
        println("action: $id failed: $e")
        return@invokeLater
      }
      println("action: $id " + if (performed) "performed" else "disabled here")
    }
  }

  fun quit() {
    println("quit")
    runCatching { SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() } }
    runCatching { StandInIde.shutdown() }
    modelServer?.close()
    exitProcess(0)
  }
}
