/*
 * Runs a fixed sequence of edits through XmlTagUpdater on a journey XML file and compares the file
 * on disk with the expected text. The updater is built on the virtual file of the journey in a
 * temporary project. The suspend edits run one after another in a single runBlocking block, so
 * each action index refers to the list as the previous call left it.
 */
package com.android.studio.ml.journeys

import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde
import java.io.File

/** Edits of the journey editor written back to the journey XML file. */
class XmlTagUpdaterTest {
  @Test
  fun `name, description and action edits saved to the file`() {
    val journey =
      """<journey name="Login">
        |  <description>Old</description>
        |  <actions>
        |    <action>Open the app</action>
        |    <action>Tap Login</action>
        |  </actions>
        |</journey>
        |""".trimMargin()
    // withProject writes the map's files under the project base path, so the same relative path
    // rebuilt here finds the journey on disk.
    TestIde.withProject(mapOf("app/src/androidTest/login.journey.xml" to journey)) { project ->
      val path = "${project.basePath}/app/src/androidTest/login.journey.xml"
      // refreshAndFindFileByPath makes the virtual file system see the file just written; without
      // the refresh the lookup could return null and the !! would throw.
      val updater = XmlTagUpdater(project, LocalFileSystem.getInstance().refreshAndFindFileByPath(path)!!)
      runBlocking {
        updater.updateJourneyName("Sign in")
        updater.updateJourneyDescription("Signs in & checks")
        // Traced action lists: [Open the app, Tap Sign in] after this call; the split gives [Open
        // , the app, Tap Sign in]; the merge makes index 0 "Launch " plus "the app"; the append
        // and the move of 2 to 0 give [Verify <Home>, Launch the app, Tap Sign in]; inserting an
        // empty action at 1 and removing it again leaves that list.
        updater.updateActionTagValue(1, "Tap Sign in")
        updater.splitAction(0, "Open ", "the app")
        updater.mergeActionWithNext(0, "Launch ")
        updater.addNewActionToFile("Verify <Home>")
        updater.moveAction(2, 0)
        updater.addNewActionToFileAt(1)
        updater.removeAction(1)
      }
      // The expected text shows & and < > escaped as entities, and xml:space="preserve" added only
      // to the description and actions tags whose content was edited.
      assertEquals(
        """<journey name="Sign in">
          |  <description xml:space="preserve">Signs in &amp; checks</description>
          |  <actions xml:space="preserve">
          |    <action>Verify &lt;Home&gt;</action>
          |    <action>Launch the app</action>
          |    <action>Tap Sign in</action>
          |  </actions>
          |</journey>
          |""".trimMargin(),
        File(path).readText(),
      )
    }
  }
}
