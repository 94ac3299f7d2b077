// The stand-in IDE's commit dialog for a project that is a git repository: the changes `git status`
// lists (all ticked; the committed text from HEAD before, the file's text after), the commit message
// field in a loading panel with the actions of plugin.xml's "Vcs.MessageActionGroup" beside it, and
// Commit (`git add` and `git commit` of the ticked files). It is the CommitWorkflowUi (and handler)
// that those actions read from the data context.
package standin.ide

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.vcs.commit.AmendCommitHandler
import com.intellij.vcs.commit.CommitWorkflowHandler
import com.intellij.vcs.commit.CommitWorkflowUi
import java.awt.BorderLayout
import java.io.File
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Timer

class CommitDialog(val project: Project) : CommitWorkflowUi, CommitWorkflowHandler {
  private val root = File(project.basePath!!)
  val commitMessage = CommitMessage()
  val loadingPanel = JBLoadingPanel(BorderLayout(), null).apply { contentPanel.add(commitMessage, BorderLayout.CENTER) }
  private val changes: List<Change> = readChanges()
  private val ticked = changes.associateWith { JCheckBox(it.afterRevision?.file?.name ?: it.beforeRevision?.file?.name, true) }

  override val commitMessageUi: CommitMessage get() = commitMessage

  override fun getDisplayedChanges(): List<Change> = changes

  override fun getIncludedChanges(): List<Change> = changes.filter { ticked.getValue(it).isSelected }

  /** Ticks only the changes of [paths] (relative to the project). */
  fun include(vararg paths: String) {
    val wanted = paths.map { File(root, it).path }.toSet()
    for ((change, box) in ticked) box.isSelected = (change.afterRevision ?: change.beforeRevision)!!.file.path in wanted
  }

  override val amendCommitHandler: AmendCommitHandler =
    object : AmendCommitHandler {
      override val isAmendCommitModeSupported: Boolean = true
      // Setting amend mode only flips this flag, and Commit still runs a plain `git commit`. The
      // platform's amend mode amends the previous commit.
      override var isAmendCommitMode: Boolean = false
    }

  /** What the dialog's actions see: the project, and this dialog as the commit UI and handler. */
  val dataContext: DataContext = DataContext { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      VcsDataKeys.COMMIT_WORKFLOW_UI.name -> this
      VcsDataKeys.COMMIT_WORKFLOW_HANDLER.name -> this
      else -> null
    }
  }

  fun show() {
    val dialog = JDialog(null as java.awt.Frame?, "Commit", false)
    val list = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    ticked.values.forEach(list::add)
    val actions = JPanel()
    val group = ActionManager.getInstance().getAction("Vcs.MessageActionGroup") as? ActionGroup
    val buttons =
      group?.getChildren(null).orEmpty().map { action ->
        val button = JButton(action.templatePresentation.text ?: "Action")
        button.addActionListener {
          val event = AnActionEvent.createFromDataContext("CommitMessage", null, dataContext)
          action.update(event)
          if (event.presentation.isEnabled) action.actionPerformed(event)
        }
        actions.add(button)
        action to button
      }
    // The buttons follow their actions' state (enabled, "Stop ..." while generating).
    val timer = Timer(500) {
      for ((action, button) in buttons) {
        val event = AnActionEvent.createFromDataContext("CommitMessage", null, dataContext)
        action.update(event)
        button.isEnabled = event.presentation.isEnabled
        button.text = event.presentation.text ?: action.templatePresentation.text ?: "Action"
        button.toolTipText = event.presentation.description
      }
    }
    val commit = JButton("Commit").apply {
      addActionListener {
        val files = getIncludedChanges().mapNotNull { (it.afterRevision ?: it.beforeRevision)?.file?.path }
        run("add", "-A", "--", *files.toTypedArray())
        run("commit", "-m", commitMessage.text, "--", *files.toTypedArray())
        timer.stop()
        dialog.dispose()
      }
    }
    val south = JPanel(BorderLayout()).apply {
      add(actions, BorderLayout.WEST)
      add(commit, BorderLayout.EAST)
    }
    dialog.contentPane.add(JScrollPane(list), BorderLayout.NORTH)
    dialog.contentPane.add(loadingPanel, BorderLayout.CENTER)
    dialog.contentPane.add(south, BorderLayout.SOUTH)
    dialog.setSize(700, 450)
    timer.start()
    dialog.isVisible = true
  }

  private fun readChanges(): List<Change> =
    run("status", "--porcelain", "--untracked-files=all").lines().filter { it.length > 3 }.map { line ->
      val status = line.substring(0, 2)
      val path = line.substring(3).substringAfter(" -> ")
      val file = File(root, path)
      val before = if (status == "??" || status.startsWith("A")) null else revision(file) { run("show", "HEAD:$path") }
      val after = if (file.isFile) revision(file) { file.readText() } else null
      Change(before, after)
    }

  private fun revision(file: File, read: () -> String): ContentRevision =
    object : ContentRevision {
      override val file = FilePath(file.path)
      override val content: String? get() = runCatching(read).getOrNull()
    }

  private fun run(vararg args: String): String {
    val process = ProcessBuilder(listOf("git") + args).directory(root).start()
    val out = process.inputStream.bufferedReader().readText()
    process.errorStream.readAllBytes()
    process.waitFor()
    return out
  }
}
