/*
 * Builds the main settings page the way the settings dialog would and checks the labels and
 * buttons it shows. It then changes the code-sharing choice, applies it and restarts. After the
 * restart it checks that the mode was written to options/studiobot.xml and read back, and that the
 * reopened project kept its own sharing value. Swing work goes through onEdt, which runs a block
 * on the EDT and returns its value.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.configuration.StudioBotProjectSettings.ProjectContextSharing
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService
import standin.ide.SettingsDialog
import standin.ide.StandInIde
import testsupport.TestIde

/** The assistant's main settings page: its sections, and a change applied there outliving a restart. */
class StudioBotSettingsPageTest {
  /**
   * Depth-first search for every descendant of the given type; the container itself is not
   * included.
   */
  private fun <T : Component> Container.find(type: Class<T>): List<T> =
    components.flatMap { c -> (if (type.isInstance(c)) listOf(type.cast(c)) else emptyList()) + ((c as? Container)?.find(type) ?: emptyList()) }

  /**
   * Runs block with invokeAndWait and hands back its result; the unchecked cast lets T be a
   * nullable type.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }

  @Test
  fun `a sharing mode chosen on the page is saved and read back after a restart`() {
    val dir = TestIde.projectDir()
    TestIde.application()
    // Set before load() so the experimentation cache reads the enabled experiment when the page is
    // built.
    System.setProperty("aiplugin.experiment.enableIntentAwareM1", "true")
    ExperimentationCacheService.getInstance().load()
    val project = StandInIde.openProject(dir)
    val page = SettingsDialog.entries().single { it.name == "Gemini" }.make(project) as StudioBotConfigurable
    val root = onEdt { page.createComponent() as Container }
    // reset fills the controls from the stored settings before their texts are read.
    onEdt { page.reset() }
    val texts = onEdt { (root.find(JLabel::class.java).map { it.text } + root.find(AbstractButton::class.java).map { it.text }).filterNotNull() }
    assertTrue(texts.any { it.contains("Code sharing") }, texts.toString())
    assertTrue(texts.any { it.contains("Show diffs of agent changes") }, texts.toString())
    assertTrue(texts.any { it.contains("Sign In") }, texts.toString())
    // Each section name must appear in some label or button text; on failure the message lists all
    // texts found.
    for (section in listOf("Enable next edit predictions", "Enable pre-bundled skills", "Share usage data", "Cloud project")) {
      assertTrue(texts.any { it.contains(section) }, "$section in $texts")
    }

    onEdt {
      // Choosing project-code sharing and then the per-project option should give AskPerProject
      // for the app and OptedIn for this project, as the asserts after the restart check.
      root.find(AbstractButton::class.java).single { it.text.contains("Share project code") }.doClick()
      root.find(AbstractButton::class.java).single { it.text.contains("Use this only for project") }.doClick()
      assertTrue(page.isModified)
      page.apply()
      page.disposeUIResources()
    }
    assertEquals(ContextSharingMode.AskPerProject, StudioBotAppSettings.getInstance().contextSharingMode.value)
    StandInIde.closeProject(project)

    TestIde.restart()
    // Reading the file shows the mode was saved to disk, not only kept in memory.
    assertTrue(Files.readString(StandInIde.configDir.resolve("options/studiobot.xml")).contains("AskPerProject"))
    assertEquals(ContextSharingMode.AskPerProject, StudioBotAppSettings.getInstance().contextSharingMode.value)
    val reopened = StandInIde.openProject(dir)
    assertEquals(ProjectContextSharing.OptedIn, StudioBotProjectSettings.getInstance(reopened).projectContextSharing.value)
    StandInIde.closeProject(reopened)
  }
}
