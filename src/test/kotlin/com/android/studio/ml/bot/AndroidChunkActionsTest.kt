/*
 * Runs the Android code-block actions against a small Gradle project made of an app module, its
 * manifest and its strings resources. Each code block is parsed the way the chat parses an
 * answer's block. The test checks that the Android action is offered first and runs its chunk
 * action on the Swing thread with only the project in the data context. It then reads the files
 * back from disk: the string resource is added next to the existing one, a permission merged twice
 * appears once, and the dependency lands in the module's build script.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.BotCodeParserImpl
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.toChunkAction
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The Android code-block buttons under an answer's blocks: resources, manifest entries and dependencies go into the app module. */
class AndroidChunkActionsTest {
  @Test
  fun `resources, manifest entries and dependencies of code blocks are merged into the Android module`() {
    // The minimum the actions need: settings that include ":app", an application module with an
    // empty dependencies block, a manifest with an empty application, and one existing string.
    val files =
      mapOf(
        "settings.gradle.kts" to "include(\":app\")\n",
        "app/build.gradle.kts" to "plugins { id(\"com.android.application\") }\n\ndependencies {\n}\n",
        "app/src/main/AndroidManifest.xml" to "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n  <application>\n  </application>\n</manifest>\n",
        "app/src/main/res/values/strings.xml" to "<resources>\n    <string name=\"app_name\">Old</string>\n</resources>\n",
      )
    TestIde.withProject(files) { project ->
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      try {
        // The chat parses each code block of an answer (of its fence's language) and offers the block's Android action first.
        fun perform(action: CodeBlockAction, text: String, language: MimeType) {
          // "c1" is the id shared with the BotResponse below. The language comes from the block's
          // fence.
          val chunk = BotCodeParserImpl().parseCode(text, "c1", language, project, SmlMetadata.NONE)
          // The first offered action must be the expected one. A block offering another action
          // first fails here, before anything is written.
          assertEquals(action, chunk.actions.first(), "$chunk")
          // actionPerformed is run on the Swing thread and awaited. The data context answers only
          // the project key and returns null for everything else.
          SwingUtilities.invokeAndWait {
            toChunkAction(action, ComposeMessage.BotResponse(1, "c1"), chunk, scope)!!
              .actionPerformed(AnActionEvent.createFromDataContext("test", null, DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }))
          }
        }

        // A bare string element must go into the existing strings.xml.
        perform(CodeBlockAction.INSERT_RESOURCES, "<string name=\"greeting\">Hello</string>", MimeType.XML)
        perform(CodeBlockAction.INSERT_MANIFEST, "<uses-permission android:name=\"android.permission.INTERNET\"/>", MimeType.XML)
        // The same block merged again adds no second entry.
        perform(CodeBlockAction.INSERT_MANIFEST, "<uses-permission android:name=\"android.permission.INTERNET\"/>", MimeType.XML)
        // A whole dependencies block, given as Kotlin, must go into app/build.gradle.kts.
        perform(CodeBlockAction.ADD_DEPENDENCIES, "dependencies {\n    implementation(\"com.squareup.okhttp3:okhttp:4.12.0\")\n}", MimeType.KOTLIN)

        // The files are read right after the actions return. The existing app_name must survive
        // next to the new greeting.
        val strings = File(project.basePath, "app/src/main/res/values/strings.xml").readText()
        assertTrue("<string name=\"greeting\">Hello</string>" in strings && "app_name" in strings, strings)
        val manifest = File(project.basePath, "app/src/main/AndroidManifest.xml").readText()
        // Exactly one INTERNET permission, even though the same block was merged twice.
        assertEquals(1, Regex("android.permission.INTERNET").findAll(manifest).count(), manifest)
        val build = File(project.basePath, "app/build.gradle.kts").readText()
        assertTrue("implementation(\"com.squareup.okhttp3:okhttp:4.12.0\")" in build, build)
      } finally {
        scope.cancel()
      }
    }
  }
}
