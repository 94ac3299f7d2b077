/*
 * Drives the agent permission settings page through its Swing components and checks that the
 * choice made there changes what `PermissionChecker` decides. The test finds the page among the
 * settings dialog entries, builds its component on the EDT, and locates the shell permission's
 * label and the combo box next to it. It then checks that a shell command request starts as ASK.
 * Selecting DENIED and applying the page makes a newly built checker deny the request. The test
 * then sets the choice back to ASK and disposes of the page.
 */
package com.android.studio.ml.bot.permissions

import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.permissions.ShellDialect
import java.awt.Component
import java.awt.Container
import java.io.File
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.ide.SettingsDialog
import testsupport.TestIde

/** The agent permission settings page: a choice made there decides the agent's requests. */
class PermissionSettingsPageTest {
  /**
   * Walks the component tree depth-first; each component that has the given type and passes
   * `where` is listed before the matches inside it.
   */
  private fun <T : Component> Container.find(type: Class<T>, where: (T) -> Boolean = { true }): List<T> =
    components.flatMap { c -> (if (type.isInstance(c) && where(type.cast(c))) listOf(type.cast(c)) else emptyList()) + ((c as? Container)?.find(type, where) ?: emptyList()) }

  /**
   * Runs `block` on the EDT, waits for it to finish, and returns its value; the cast is unchecked
   * because `result` starts as null and T may itself be nullable.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }

  @Test
  fun `blocking shell commands on the page denies the agent's command`() {
    TestIde.withProject { project ->
      val page = SettingsDialog.entries().single { it.name == "Agent Permissions" }.make(project) as PermissionConfigurable
      val root = onEdt { page.createComponent() as Container }
      // `single()` fails unless exactly one label carries the shell permission's display name.
      val label = onEdt { root.find(JLabel::class.java) { it.text == SharedPermissions.EXECUTE_PERMISSION.displayName }.single() }
      // The decision box of the shell permission sits in the same row panel as its label.
      val combo = generateSequence(label.parent) { it.parent }.firstNotNullOf { it.find(JComboBox::class.java).singleOrNull() }
      val checker = PermissionChecker(project)
      // A shell request for `rm -rf build` in the SH dialect, run in the project's base directory.
      val request = SharedPermissions.EXECUTE_PERMISSION.request("rm -rf build", ShellDialect.SH, File(project.basePath!!))
      fun decision() = runBlocking { checker.getDecision(PermissionChecker.Context(project, checker), request) }
      // Before the page is changed, the request's decision is ASK.
      assertEquals(PermissionDecision.ASK, decision())

      onEdt {
        combo.selectedItem = PermissionDecision.DENIED
        // Changing the combo alone must mark the page as modified before `apply` stores the
        // choice.
        assertTrue(page.isModified)
        page.apply()
      }
      // A newly built checker reads the applied setting; the result is an instance of `Denied`,
      // which is checked with `is`.
      assertTrue(PermissionChecker(project).let { c -> runBlocking { c.getDecision(PermissionChecker.Context(project, c), request) } } is PermissionDecision.Denied)

      // Sets the shell permission back to ASK and releases the page's UI resources.
      onEdt {
        combo.selectedItem = PermissionDecision.ASK
        page.apply()
        page.disposeUIResources()
      }
    }
  }
}
