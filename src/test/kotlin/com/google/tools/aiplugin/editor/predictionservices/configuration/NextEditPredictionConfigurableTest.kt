/*
 * Builds the assistant's settings page with the next-edit prediction flag on and reads the labels
 * of its Swing controls. The test then turns predictions off and applies the change. Each Swing
 * step goes through onEdt. After a restart, the choice is read back from the saved options file.
 */
package com.google.tools.aiplugin.editor.predictionservices.configuration

import com.android.studio.ml.bot.configuration.StudioBotConfigurable
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.ide.SettingsDialog
import standin.ide.StandInIde
import testsupport.TestIde

/** The next-edit prediction section of the assistant's settings page: shown with its flag, a change saved. */
class NextEditPredictionConfigurableTest {
  /**
   * Depth-first search: each component is tested, then searched inside if it is a container, so a
   * match is listed before the matches it contains.
   */
  private fun <T : Component> Container.find(type: Class<T>): List<T> =
    components.flatMap { c -> (if (type.isInstance(c)) listOf(type.cast(c)) else emptyList()) + ((c as? Container)?.find(type) ?: emptyList()) }

  private fun <T> onEdt(block: () -> T): T {
    // invokeAndWait runs the block on the event thread and blocks until it ends, so result is set
    // before it is read. The unchecked cast allows a nullable T.
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }

  @Test
  fun `the prediction section turns predictions off and the choice outlives a restart`() {
    // The flag is set before the application starts and before the page is built.
    System.setProperty("studiobot.flags.nextPrediction", "true")
    val dir = TestIde.projectDir()
    TestIde.application()
    val project = StandInIde.openProject(dir)
    val page = SettingsDialog.entries().single { it.name == "Gemini" }.make(project) as StudioBotConfigurable
    val root = onEdt { page.createComponent() as Container }
    onEdt { page.reset() }
    val texts = onEdt { (root.find(JLabel::class.java).map { it.text } + root.find(AbstractButton::class.java).map { it.text }).filterNotNull() }
    assertTrue(texts.any { it.contains("Code Predictions") }, texts.toString())
    assertTrue(texts.any { it.contains("Delay (ms)") }, texts.toString())
    assertTrue(NextEditPredictionSettings.getInstance().arePredictionsEnabled)

    onEdt {
      val enable = root.find(AbstractButton::class.java).single { it.text == "Enable code predictions" || it.text == "Enable next edit predictions" }
      assertTrue(enable.isSelected)
      enable.doClick()
      // The click alone marks the page modified, and apply then stores the choice in
      // NextEditPredictionSettings.
      assertTrue(page.isModified)
      page.apply()
      page.disposeUIResources()
    }
    assertFalse(NextEditPredictionSettings.getInstance().arePredictionsEnabled)
    StandInIde.closeProject(project)

    TestIde.restart()
    // After the restart, the option must be in the saved XML file and still off, so it came from
    // disk and not from memory.
    assertTrue(Files.readString(StandInIde.configDir.resolve("options/nextEditPrediction.xml")).contains("arePredictionsEnabled"))
    assertFalse(NextEditPredictionSettings.getInstance().arePredictionsEnabled)
  }
}
