/*
 * Runs designer tools from the default agent tool list through AgentToolRun against a small
 * Android project. The tools locate and resolve resources for a layout, open a file, unpack test
 * output archives and compare two folders of screenshots. The project defines a day and a night
 * value for one color and two themes, where the activity's theme overrides colorPrimary. png and
 * zip write the fixtures. Each step's message is checked for resolved values and counts, and the
 * file system for what the tools wrote or refused to write.
 */
package com.android.studio.ml.designer

import com.google.aiplugin.agents.tools.AgentToolRun
import com.google.studiobot.datamodel.tools.ToolSetId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** The designer's tools, which the default agent offers, called by the model on a small Android project. */
class DesignerToolsTest {
  private val files =
    mapOf(
      "settings.gradle.kts" to "include(\":app\")\n",
      "app/build.gradle.kts" to "plugins { id(\"com.android.application\") }\n",
      "app/src/main/AndroidManifest.xml" to
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android">
          |  <application android:theme="@style/Theme.App">
          |    <activity android:name=".MainActivity" android:theme="@style/Theme.Main"/>
          |  </application>
          |</manifest>
          |""".trimMargin(),
      "app/src/main/res/layout/activity_main.xml" to
        """<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" android:background="@color/primary"/>
          |""".trimMargin(),
      "app/src/main/res/values/colors.xml" to "<resources>\n  <color name=\"primary\">#FF6200EE</color>\n</resources>\n",
      "app/src/main/res/values-night/colors.xml" to "<resources>\n  <color name=\"primary\">#FFBB86FC</color>\n</resources>\n",
      "app/src/main/res/values/themes.xml" to
        """<resources>
          |  <style name="Theme.App" parent="android:Theme.Material"><item name="colorPrimary">@color/primary</item></style>
          |  <style name="Theme.Main" parent="Theme.App"><item name="colorPrimary">#FF000000</item></style>
          |</resources>
          |""".trimMargin(),
      "app/src/main/java/com/example/MainActivity.kt" to
        "package com.example\n\nclass MainActivity : Activity() {\n  fun onCreate() { setContentView(R.layout.activity_main) }\n}\n",
    )

  /**
   * Fills the whole 20×20 image with color. With spot set, the top-left 10×10 quarter (100 of the
   * 400 pixels) is then painted a different color.
   */
  private fun png(file: File, color: Int, spot: Boolean = false) {
    val image = BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 20) for (y in 0 until 20) image.setRGB(x, y, color)
    if (spot) for (x in 0 until 10) for (y in 0 until 10) image.setRGB(x, y, 0xFF0000)
    file.parentFile.mkdirs()
    ImageIO.write(image, "png", file)
  }

  /**
   * Each entry's content is its own name as bytes, so every entry is a non-empty file once
   * extracted.
   */
  private fun zip(file: File, vararg entries: String) {
    ZipOutputStream(FileOutputStream(file)).use { out ->
      for (name in entries) {
        out.putNextEntry(ZipEntry(name))
        out.write(name.toByteArray())
        out.closeEntry()
      }
    }
  }

  @Test
  fun `resources located and resolved, file opened, test outputs extracted, screenshots compared`() {
    ModelServer().start().use { server ->
      TestIde.withProject(files) { project ->
        val dir = project.basePath!!
        val layout = "$dir/app/src/main/res/layout/activity_main.xml"
        zip(File(dir, "outputs.zip"), "shots/a.png", "log.txt")
        // The only entry's path climbs one level out of the destination. Extracted to out2, it
        // would land at the project root as escaped.txt.
        zip(File(dir, "evil.zip"), "../escaped.txt")
        // Four before/after pairs share one color. Only three.png gets the spot, so exactly one
        // pair differs.
        for (name in listOf("one", "two", "three", "four")) {
          png(File(dir, "before/$name.png"), 0x00FF00)
          png(File(dir, "after/$name.png"), 0x00FF00, spot = name == "three")
        }
        val run = AgentToolRun(project, server, ToolSetId.defaultAgentToolList)
        // Six calls in two asks. The first ask's five lines give steps 0 to 4 in call order, and
        // the parity call gives step 5.
        val steps =
          run.ask(
            """
            call locate_android_resources {"layoutXmlPath": "$layout"}
            call resolve_resource {"contextFile": "$layout", "references": ["@color/primary", "?attr/colorPrimary"]}
            call open_file {"filePath": "$dir/app/src/main/res/values/colors.xml"}
            call extract_test_outputs {"zipFilePath": "$dir/outputs.zip", "destDirectoryPath": "$dir/out"}
            call extract_test_outputs {"zipFilePath": "$dir/evil.zip", "destDirectoryPath": "$dir/out2"}
            """.trimIndent(),
          ) +
            run.ask(
              """
            call verify_batch_visual_parity {"beforeDirectoryPath": "before", "afterDirectoryPath": "after", "reportOutputPath": "audit/report.md"}
            """.trimIndent(),
          )
        assertEquals(6, steps.size, steps.joinToString("\n") { it.toolName + " " + it.response.message })
        // List destructuring reaches only component5, so the sixth message is read by index on the
        // next line.
        val (located, resolved, opened, extracted, escaped) = steps.map { it.response.message }
        val parity = steps[5].response.message
        assertTrue(located.contains("AndroidManifest.xml") && located.contains("\"themes\"") && located.contains("values/colors.xml"), located)
        assertTrue(resolved.contains("#FF6200EE") && resolved.contains("#FFBB86FC") && resolved.contains("Theme.Main"), resolved)
        assertEquals("File opened successfully", opened)
        assertTrue(extracted.contains("shots/a.png") && File(dir, "out/log.txt").isFile, extracted)
        // The escaping archive must come back as an error result, and the next check confirms
        // nothing was written outside out2.
        assertTrue(escaped.contains("outside of the destination directory") && steps[4].response.isError, escaped)
        assertFalse(File(dir, "escaped.txt").exists())
        // The directory and report paths in the call are relative, and the checks below find their
        // results under the project base.
        assertTrue(parity.contains("\"totalPairs\":4") && parity.contains("\"matches\":3") && parity.contains("\"mismatches\":1"), parity)
        val report = File(dir, "audit/report.md").readText()
        assertTrue(report.contains("| three.png | Mismatch |") && report.contains("| one.png | Match | 100.00% |"), report)
        // A diff image is written beside the after images only for the pair that mismatched.
        assertTrue(File(dir, "after/diff_three.png").isFile && !File(dir, "after/diff_one.png").exists())
      }
    }
  }
}
