/*
 * Opens a journey file through FileEditorManager, expecting a JourneysFileEditor, and renders that
 * editor's model and controller in an off-screen Compose scene. The scene is then driven as a user
 * would drive it. The test hovers a row to reveal its context-menu button, picks "Move Row Down",
 * then clicks into a row, changes its text and clicks another row. Each change is checked in the
 * view model first, and then in the file after joining the controller's lastWrite job. The scene
 * and the editor are closed in finally.
 */
package com.android.studio.ml.journeys

import androidx.compose.ui.ImageComposeScene
import com.android.studio.ml.journeys.view.JourneysEditorController
import com.android.studio.ml.journeys.view.JourneysFileEditor
import com.android.studio.ml.journeys.view.compose.JourneysEditorView
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde
import testsupport.awaitTexts
import testsupport.click
import testsupport.hover
import testsupport.node
import testsupport.nodesTagged

/** A journey file opened from the editor manager shows in the journey editor; a row moved from its menu and an edited step are saved. */
class JourneysEditorViewTest {
  @Test
  fun `journey opens in its editor, a row moved down from its menu and a step edited in its row are written to the file`() {
    val journey =
      "<journey name=\"Login\">\n  <description>Signs in</description>\n  <actions>\n    <action>Open the app</action>\n    <action>Tap Login</action>\n  </actions>\n</journey>\n"
    TestIde.withProject(mapOf("login.journey.xml" to journey)) { project ->
      val path = "${project.basePath}/login.journey.xml"
      val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)!!
      val editor = FileEditorManager.getInstance(project).openFile(file, true).single() as JourneysFileEditor
      val scene = ImageComposeScene(900, 600) { JourneysEditorView(editor.model, editor.controller) }
      try {
        val texts = scene.awaitTexts { "Open the app" in it && "Tap Login" in it }
        // Name and description each show once, in this order.
        assertEquals(listOf("Login", "Signs in"), texts.filter { it == "Login" || it == "Signs in" })

        // The context-menu button is looked up only after hovering the row, and is waited for by
        // its test tag.
        scene.hover(scene.node("Open the app"))
        scene.awaitTexts { scene.nodesTagged("JourneyEditor.action.contextMenu.button").isNotEmpty() }
        scene.click(scene.nodesTagged("JourneyEditor.action.contextMenu.button").first())
        scene.awaitTexts { "Move Row Down" in it }
        scene.click(scene.node("Move Row Down"))
        // Waits on the model's rows, since both texts stay visible after the move.
        scene.awaitTexts { editor.model.actionValueList.map { it.textSnapshot } == listOf("Tap Login", "Open the app") }
        // lastWrite exists on JourneysEditorController, hence the cast from the editor's
        // controller.
        runBlocking { (editor.controller as JourneysEditorController).lastWrite!!.join() }
        assertEquals(
          "<journey name=\"Login\">\n  <description>Signs in</description>\n  <actions xml:space=\"preserve\">\n    <action>Tap Login</action>\n    <action>Open the app</action>\n  </actions>\n</journey>\n",
          File(path).readText(),
        )

        // A step edited in its row is saved when the row loses focus.
        scene.click(scene.node("Tap Login"))
        // After the move, "Tap Login" is row 0, so clicking it focuses prompt 0.
        scene.awaitTexts { editor.model.focussedPromptIndex.value == 0 }
        // The text state is changed directly instead of typing into the scene.
        editor.model.actionValueList[0].textState.edit { append(" button") }
        scene.click(scene.node("Open the app"))
        scene.awaitTexts { editor.model.focussedPromptIndex.value == 1 }
        // Joins the save started when focus left row 0.
        runBlocking { (editor.controller as JourneysEditorController).lastWrite!!.join() }
        assertTrue("<action>Tap Login button</action>" in File(path).readText(), File(path).readText())
      } finally {
        scene.close()
        FileEditorManager.getInstance(project).closeFile(file)
      }
    }
  }
}
