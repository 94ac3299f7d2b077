package com.android.studio.ml.npa

import com.android.studio.ml.aistudio.GeminiModel
import com.google.aiplugin.agents.tools.AgentToolRun
import com.google.studiobot.datamodel.tools.ToolSetId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.ide.ModelServerSettings
import standin.modelserver.ModelServer
import testsupport.TestIde
import java.io.File
import javax.imageio.ImageIO

/** The project-import agent's tools, called by the model on a small iOS source project. */
class ImportProjectToolsTest {
  /**
   * The catalog covers: a comment with "--"; an en string and a pt-BR string; a plural; a key
   * equal to another entry's English value; and an entry with no localizations.
   */
  private val xcstrings =
    """{"sourceLanguage": "en", "strings": {
      |  "greeting": {"comment": "Shown -- on start", "localizations": {
      |    "en": {"stringUnit": {"state": "translated", "value": "Hello, %@!"}},
      |    "pt-BR": {"stringUnit": {"state": "translated", "value": "Olá, %@!"}}}},
      |  "items": {"localizations": {"en": {"variations": {"plural": {
      |    "one": {"stringUnit": {"value": "%lld item"}}, "other": {"stringUnit": {"value": "%lld items"}}}}}}},
      |  "Hello, %@!": {"localizations": {"en": {"stringUnit": {"value": "Hello, %@!"}}}},
      |  "empty": {}
      |}}""".trimMargin()

  private val files =
    mapOf(
      ".migration/import/source/App/Localizable.xcstrings" to xcstrings,
      ".migration/import/source/App/ContentView.swift" to "import SwiftUI\n// TODO: port the list view\nstruct ContentView {}\n",
      "app/src/main/res/values/colors.xml" to "<resources/>\n",
      "app/src/main/java/com/example/MainActivity.kt" to "package com.example\n\n// FIXME handle rotation\nclass MainActivity {\n  val todo = \"TODO in a string\"\n}\n",
    )

  @Test
  fun `strings migrated to strings xml, TODO comments listed, source analysed and import planned by sub-agents, images generated`() {
    ModelServer().start().use { server ->
      TestIde.withProject(files) { project ->
        val dir = project.basePath!!
        // Only the tool sets listed are given to the agent, so the model can call only those
        // tools.
        val run = AgentToolRun(project, server, setOf(ToolSetId.MIGRATE_STRINGS, ToolSetId.CHECK_TODOS_AND_FIXMES, ToolSetId.SOURCE_ANALYSIS, ToolSetId.GENERATE_IMPORT_PLAN, ToolSetId.GENERATE_IMAGE))
        val steps =
          run.ask(
            """
            call migrate_strings {"xcstringsPath": "$dir/.migration/import/source/App/Localizable.xcstrings", "androidResDirPath": "$dir/app/src/main/res"}
            call check_todos_and_fixmes {"directory": "app"}
            """.trimIndent(),
          )
        // On a wrong count, the failure message lists each step's tool name and response.
        assertEquals(2, steps.size, steps.joinToString("\n") { it.toolName + " " + it.response.message })
        val (migrated, todos) = steps.map { it.response.message }
        // All four en entries count, including the empty one; only greeting has a pt-BR value, so
        // pt-BR counts 1.
        assertTrue(migrated.contains("en: 4 strings migrated") && migrated.contains("pt-BR: 1 strings migrated"), migrated)
        val en = File(dir, "app/src/main/res/values/strings.xml").readText()
        assertTrue(en.contains("<string name=\"hello\">Hello, %s!</string>"), en)
        // The key "Hello, %@!" has the same English value as greeting, so its name collides with
        // hello and gets the suffix _1.
        assertTrue(en.contains("<string name=\"hello_1\">"), en)
        // %lld in the plural becomes %d in Android's plurals item.
        assertTrue(en.contains("<item quantity=\"other\">%d items</item>"), en)
        // "--" may not appear inside an XML comment, so the comment's double hyphen is written
        // with a space between.
        assertTrue(en.contains("Shown - - on start"), en)
        // The catalog locale pt-BR maps to Android's resource qualifier pt-rBR.
        val pt = File(dir, "app/src/main/res/values-pt-rBR/strings.xml").readText()
        assertTrue(pt.contains("<string name=\"hello\">Olá, %s!</string>"), pt)
        // The mapping file records, for each migrated entry, the catalog key it came from.
        assertTrue(File(dir, ".migration/import/asset_mappings.json").readText().contains("\"sourceKey\": \"greeting\""))
        assertTrue(todos.contains("3: // FIXME handle rotation") && !todos.contains("port the list view") && !todos.contains("in a string"), todos)

        val spec = "$dir/.migration/import/feature_specification.md"
        // The backslash-escaped quotes keep this call valid inside the JSON feedback value of
        // source_analysis_tool; decoded, the sub-agent receives a plain call to write_file that
        // writes the specification file.
        val write = "call write_file {\\\"absolutePath\\\": \\\"$spec\\\", \\\"text\\\": \\\"## [list] List\\\"}"
        val (analysis, plan) =
          run.ask(
            """
            call source_analysis_tool {"feedback": "$write"}
            call generate_import_plan {"projectDescription": "A list app", "featureSpecification": "## [list] List"}
            """.trimIndent(),
          )
        assertEquals("source_analysis_tool", analysis.toolName)
        // The file content proves that the sub-agent's write_file call ran.
        assertEquals("## [list] List", File(spec).readText(), analysis.response.message)
        // The plan's response is expected to carry a PROJECT DESCRIPTION section built from the
        // given description.
        assertTrue(plan.response.message.contains("PROJECT DESCRIPTION"), plan.response.message)

        // The start points the image generation at the stand-in server, as it does the other servers.
        ModelServerSettings.pointAt(server)
        assertEquals(server.baseUrl, System.getProperty(GeminiModel.URL_PROPERTY))
        val (mockup, icon) =
          run.ask(
            """
            call generate_image {"imageType": "UI_DESIGN", "imageName": "home", "imageContentDescription": "A list of notes"}
            call generate_image {"imageType": "ICON", "imageName": "ic_note", "imageContentDescription": "A note", "imageWidth": 48, "imageHeight": 32}
            """.trimIndent(),
          )
        // A UI design image is written to input_images under the project root, and its absolute
        // path is returned.
        assertEquals("UI design image absolute path: $dir/input_images/home.png", mockup.response.message)
        assertEquals("Resource id: R.drawable.ic_note", icon.response.message)
        // The icon is written to the drawable folder at the width and height requested, 48 by 32,
        // and is returned as a resource id.
        val drawable = ImageIO.read(File(dir, "app/src/main/res/drawable/ic_note.png"))
        assertEquals(48 to 32, drawable.width to drawable.height)
      }
    }
  }

  /**
   * Checks naming and placement on catalogs whose entries lack English values or localizations,
   * into modules that already hold resources.
   */
  @Test
  fun `migrate_strings on catalogs as Xcode writes them, into a project with strings of its own`() {
    val catalog =
      """{"sourceLanguage": "en", "strings": {
        |  "files": {"localizations": {"en": {"stringUnit": {"value": "%lu files"}}}},
        |  "Hello": {},
        |  "Done": {"localizations": {"fr": {"stringUnit": {"value": "Fini"}}}},
        |  "App Name": {"localizations": {"en": {"stringUnit": {"value": "App Name"}}}}
        |}}""".trimMargin()
    // A catalog whose source language is de, with no English value, for a module that has no
    // strings.xml yet.
    val german = """{"sourceLanguage": "de", "strings": {"greeting": {"localizations": {"de": {"stringUnit": {"value": "Hallo"}}}}}}"""
    val projectFiles =
      mapOf(
        "App/Localizable.xcstrings" to catalog,
        "Lib/Localizable.xcstrings" to german,
        "app/src/main/res/values/strings.xml" to "<resources>\n    <string name=\"app_name\">Notes</string>\n</resources>\n",
        "lib/src/main/res/values/colors.xml" to "<resources/>\n",
      )
    ModelServer().start().use { server ->
      TestIde.withProject(projectFiles) { project ->
        val dir = project.basePath!!
        val steps =
          AgentToolRun(project, server, setOf(ToolSetId.MIGRATE_STRINGS)).ask(
            """
            call migrate_strings {"xcstringsPath": "$dir/App/Localizable.xcstrings", "androidResDirPath": "$dir/app/src/main/res"}
            call migrate_strings {"xcstringsPath": "$dir/Lib/Localizable.xcstrings", "androidResDirPath": "$dir/lib/src/main/res"}
            """.trimIndent(),
          )
        assertEquals(2, steps.size, steps.joinToString("\n") { it.toolName + " " + it.response.message })
        val values = File(dir, "app/src/main/res/values/strings.xml").readText()
        // With no other name given, "%lu files" gives the name lu_files, and %lu becomes %d.
        assertTrue(values.contains("<string name=\"lu_files\">%d files</string>"), values)
        // Entries with no English value use their key as the default text: Hello from an empty
        // entry, and Done from an entry that only has fr.
        assertTrue(values.contains("<string name=\"hello\">Hello</string>") && values.contains("<string name=\"done\">Done</string>"), values)
        // The fr value goes to values-fr, while the key text stays in the default values.
        assertTrue(File(dir, "app/src/main/res/values-fr/strings.xml").readText().contains("<string name=\"done\">Fini</string>"))
        // The existing app_name is kept, so the catalog's App Name is written as app_name_1.
        assertTrue(values.contains("<string name=\"app_name\">Notes</string>") && values.contains("<string name=\"app_name_1\">App Name</string>"), values)
        val lib = File(dir, "lib/src/main/res/values/strings.xml")
        // The German source-language value goes to the default values folder, and the strings.xml
        // is created; the second step's response explains a failure.
        assertTrue(lib.exists() && lib.readText().contains("<string name=\"greeting\">Hallo</string>"), steps[1].response.message)
      }
    }
  }
}
