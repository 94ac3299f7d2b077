/*
 * Checks the three @-reference lookup providers against one small project: symbols from the open
 * editor, a skill from a SKILL.md under .android-studio/skills, and terminals opened through
 * TerminalService. Each provider is taken from ReferenceLookupProvider.all() and queried with
 * getReferencesByPrefix using a Context built from the project alone. The caret and the terminals
 * must therefore be set up before the lookups that depend on them. The editor is opened on the
 * event thread first, and all lookups then run in one runBlocking block.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent

import com.android.studio.ml.TerminalService
import com.android.studio.ml.bot.ui.compose.timeline.querybox.LocalSymbolReferenceLookupProvider
import com.android.studio.ml.bot.ui.compose.timeline.querybox.SkillReferenceLookupProvider
import com.android.studio.ml.bot.ui.compose.timeline.querybox.TerminalReferenceLookupProvider
import com.google.studiobot.controller.querybox.ReferenceLookupProvider
import com.google.studiobot.ui.querybox.LocalSymbolReference
import com.google.studiobot.ui.querybox.SkillReference
import com.google.studiobot.ui.querybox.TerminalReference
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The query box's @-references to symbols, skills and terminals, from the lookup providers plugin.xml registers. */
class QueryBoxReferencesTest {
  @Test
  fun `@-references find the editor's symbols nearest the caret first, the project's skills and the open terminals`() {
    val files =
      mapOf(
        "src/Shapes.kt" to "class Circle(val radius: Double)\nfun circleArea(c: Circle) = c.radius * c.radius\nval circumference = 0\n",
        ".android-studio/skills/circle-review/SKILL.md" to "---\nname: circle-review\ndescription: Reviews circles\n---\nLook closely.\n",
      )
    TestIde.withProject(files) { project ->
      val providers = ReferenceLookupProvider.all()
      val symbols = providers.filterIsInstance<LocalSymbolReferenceLookupProvider>().single()
      val skills = providers.filterIsInstance<SkillReferenceLookupProvider>().single()
      val terminals = providers.filterIsInstance<TerminalReferenceLookupProvider>().single()

      val file = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/src/Shapes.kt")!!
      ApplicationManager.getApplication().invokeAndWait {
        // The caret is on the last line, next to "circumference".
        FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, 2, 4), true)!!.scrollingModel.scrollToCaret(ScrollType.CENTER)
      }
      val context = ReferenceLookupProvider.Context(project)
      runBlocking {
        // All three declarations start with "circ", and the one on the caret's line is expected
        // first. The limit of 10 cuts none of them.
        val found = symbols.getReferencesByPrefix(context, "circ", 10).map { it as LocalSymbolReference }
        assertEquals(listOf("circumference", "Circle", "circleArea"), found.map { it.shortName })
        assertTrue(found.first().detailedName.startsWith("Shapes.kt: "), found.first().detailedName)
        assertEquals(emptyList<Any>(), symbols.getReferencesByPrefix(context, "c", 10), "a one-letter prefix finds nothing")

        // Matching ignores case, so the uppercase "REVIEW" finds the skill named circle-review.
        // single() also requires that it is the only match.
        val review = skills.getReferencesByPrefix(context, "REVIEW", 10).single() as SkillReference
        assertEquals("circle-review", review.shortName)
        // The chip refers to the skill's file, which the query's reference carries as its path.
        assertEquals("${project.basePath}/.android-studio/skills/circle-review/SKILL.md", review.detailedName)
        // "skill" is not part of the skill's name, yet it still returns the skill, while "deploy"
        // returns nothing.
        assertEquals(listOf("circle-review"), skills.getReferencesByPrefix(context, "skill", 10).map { it.shortName })
        assertEquals(emptyList<Any>(), skills.getReferencesByPrefix(context, "deploy", 10))

        // Local is opened before build, and the later one becomes the active terminal, which the
        // empty prefix lists first.
        val terminalService = TerminalService.getInstance(project)
        terminalService.open("Local")
        terminalService.open("build")
        val open = terminals.getReferencesByPrefix(context, "", 10).map { it as TerminalReference }
        assertEquals(listOf("build", "Local"), open.map { it.id }, "the active terminal first")
        assertTrue(open.first().isActive)
        assertEquals(listOf("build"), terminals.getReferencesByPrefix(context, "term", 10).map { it.shortName }, "'term…' names the active terminal")
        // "loc" matches the id Local regardless of case and leaves build out.
        assertEquals(listOf("Local"), terminals.getReferencesByPrefix(context, "loc", 10).map { it.shortName })
      }
    }
  }
}
