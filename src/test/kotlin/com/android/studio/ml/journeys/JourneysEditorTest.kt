/*
 * Builds the journey editor's view model and controller directly on a journey XML file, without
 * opening an editor. refreshData loads the file into the model, and row edits then go through
 * controller calls on Dispatchers.Main. Each edit changes the model's action list and starts a
 * file write, whose latest job the controller keeps as lastWrite. The tests join that job before
 * reading the file. A bare Disposable is handed to the view model and disposed in finally.
 */
package com.android.studio.ml.journeys

import com.android.studio.ml.journeys.view.JourneysEditorController
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import testsupport.TestIde
import java.io.File

/** The journey editor: the file loaded into its view model, edits of its rows applied to the model and saved to the XML. */
class JourneysEditorTest {
  @Test
  fun `journey loaded, rows split, merged, moved and removed in the model and the file`() {
    val journey =
      "<journey name=\"Login\">\n  <description>Signs in</description>\n  <actions>\n    <action>Open the app</action>\n    <action>Tap Login</action>\n  </actions>\n</journey>\n"
    TestIde.withProject(mapOf("login.journey.xml" to journey)) { project ->
      val path = "${project.basePath}/login.journey.xml"
      val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)!!
      val disposable = Disposable {}
      try {
        val model = JourneysEditorViewModel(project, file, null, disposable)
        val controller = JourneysEditorController(project, file, model)
        // refreshData runs before any edit, then the edits and model reads switch to Main.
        runBlocking {
          model.refreshData()
          withContext(Dispatchers.Main) {
            assertEquals(listOf("Login", "Signs in"), listOf(model.name.text.toString(), model.description.text.toString()))
            assertFalse(model.isRunButtonEnabled.value)
            assertEquals("Wait for the build to finish", model.runButtonTooltipText.value)
            // Rows go [Open the app, Tap Login] → split [Open , the app, Tap Login] → merge [Open
            // the app, Tap Login] → add ["", …] at 2 → "Verify Home" at 2 → move to 0 [Verify
            // Home, Open the app, Tap Login] → remove 2 [Verify Home, Open the app].
            controller.splitAction(model.actionValueList[0].textState, "Open ", "the app")
            controller.mergeActionWithNext(model.actionValueList[0].textState)
            controller.addNewActionAt(2)
            model.actionValueList[2].textState.edit { append("Verify Home") }
            // Appending to the text state only changes the row; this call puts the new text into
            // the model.
            controller.actionValueUpdatedWriteToModel(model.actionValueList[2].textState)
            controller.moveAction(model.actionValueList[2].textState, 0)
            controller.removeAction(model.actionValueList[2].textState)
          }
          // Joins the last file write started by the edits before the file is read.
          controller.lastWrite!!.join()
        }
        assertEquals(listOf("Verify Home", "Open the app"), model.actionValueList.map { it.textSnapshot })
        // The saved actions element gains xml:space="preserve", while name and description stay as
        // loaded.
        assertEquals(
          "<journey name=\"Login\">\n  <description>Signs in</description>\n  <actions xml:space=\"preserve\">\n    <action>Verify Home</action>\n    <action>Open the app</action>\n  </actions>\n</journey>\n",
          File(path).readText(),
        )
      } finally {
        Disposer.dispose(disposable)
      }
    }
  }

  @Test
  fun `a text for the trailing blank row goes into that row`() {
    // The second action is empty, giving the trailing blank row.
    val journey = "<journey name=\"Login\">\n  <actions>\n    <action>Open the app</action>\n    <action></action>\n  </actions>\n</journey>\n"
    TestIde.withProject(mapOf("login.journey.xml" to journey)) { project ->
      val file = LocalFileSystem.getInstance().refreshAndFindFileByPath("${project.basePath}/login.journey.xml")!!
      val disposable = Disposable {}
      try {
        val model = JourneysEditorViewModel(project, file, null, disposable)
        runBlocking {
          model.refreshData()
          // The blank last row takes the text and no third row is added.
          withContext(Dispatchers.Main) { model.updateEmptyOrAppendNewAction("Tap Login") }
        }
        assertEquals(listOf("Open the app", "Tap Login"), model.actionValueList.map { it.textState.text.toString() })
      } finally {
        Disposer.dispose(disposable)
      }
    }
  }
}
