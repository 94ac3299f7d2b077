/*
 * Builds a one-module project with a manifest, a Gradle script that applies the Android
 * application plugin and a strings file, then checks the services object from
 * AndroidPluginServices.current() against it. The checks run in order on shared files: module
 * detection and resource-type guessing first, then a value-resource merge, then two manifest
 * merges, each followed by rereading the file from disk. Every write runs inside
 * SwingUtilities.invokeAndWait, so it has finished before the file is read back.
 */
package com.android.studio.ml.backends

import com.android.studio.ml.AndroidPluginServices
import com.intellij.openapi.module.ModuleManager
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** Android project facts and XML snippets from chat put into an Android module's resources and manifest. */
class AndroidPluginServicesTest {
  @Test
  fun `value resources and manifest entries from chat are merged into the module`() {
    // Paths are relative to the project base path. The existing app_name value "Old" lets the
    // merge assertion prove the old value was replaced, not just added to.
    val files =
      mapOf(
        "app/src/main/AndroidManifest.xml" to "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n  <application>\n  </application>\n</manifest>\n",
        "app/build.gradle.kts" to "plugins { id(\"com.android.application\") }\n",
        "app/src/main/res/values/strings.xml" to "<resources>\n    <string name=\"app_name\">Old</string>\n</resources>\n",
      )
    TestIde.withProject(files) { project ->
      val services = AndroidPluginServices.current()!!
      val module = ModuleManager.getInstance(project).modules.single()
      assertTrue(services.isAndroidModuleFilter(module))
      assertEquals("VALUES", services.getResourceFolderType("<string name=\"a\">A</string>"))
      // The snippet uses the tools: prefix without declaring it, so this checks the element type
      // is still found when a prefix is unbound.
      assertEquals("VALUES", services.getResourceFolderType("<string name=\"a\" tools:ignore=\"MissingTranslation\">A</string>"))

      // Set inside the event-thread lambda and read afterwards; invokeAndWait returns only after
      // the lambda has run, so the value is there.
      var written: Any? = null
      SwingUtilities.invokeAndWait {
        // The snippet is wrapped in an xml Markdown fence, as chat output is. With merge = true
        // the same-named string replaces the old one, the color is added to the existing
        // strings.xml, and that file is returned.
        written = services.addResourceFile(module, "```xml\n<string name=\"app_name\">New</string>\n<color name=\"accent\">#FF0000</color>\n```", merge = true)
      }
      val strings = Files.readString(project.basePath!!.let { java.nio.file.Path.of(it, "app/src/main/res/values/strings.xml") })
      assertTrue(strings.contains("<string name=\"app_name\">New</string>") && !strings.contains("Old"), strings)
      assertTrue(strings.contains("<color name=\"accent\">#FF0000</color>"), strings)
      assertEquals("strings.xml", (written as com.intellij.openapi.vfs.VirtualFile).name)

      SwingUtilities.invokeAndWait {
        services.addManifestFragment(project, services.getPrimaryManifest(module)!!, "<uses-permission android:name=\"android.permission.INTERNET\"/>\n<activity android:name=\".Main\"/>")
      }
      val manifest = Files.readString(java.nio.file.Path.of(project.basePath!!, "app/src/main/AndroidManifest.xml"))
      // The permission must come straight after the opening manifest tag, while the activity must
      // be the last child of application, so each fragment element lands at its own level.
      assertTrue(Regex("""<manifest[^>]*>\s*<uses-permission android:name="android.permission.INTERNET"/>""").containsMatchIn(manifest), manifest)
      assertTrue(Regex("""<activity android:name=".Main"/>\s*</application>""").containsMatchIn(manifest), manifest)

      // A whole manifest from chat: its application's components go into the manifest's one <application>.
      SwingUtilities.invokeAndWait {
        services.addManifestFragment(
          project,
          services.getPrimaryManifest(module)!!,
          "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n  <application>\n    <activity android:name=\".Settings\"/>\n  </application>\n</manifest>",
        )
      }
      val whole = Files.readString(java.nio.file.Path.of(project.basePath!!, "app/src/main/AndroidManifest.xml"))
      // Exactly one application element shows that the wrapper of the pasted manifest was not
      // copied in.
      assertEquals(1, Regex("""<application\b""").findAll(whole).count(), whole)
      assertTrue(Regex("""<activity android:name=".Settings"/>\s*</application>""").containsMatchIn(whole), whole)
    }
  }
}
