/*
 * Tests the rules and saved prompts of the prompt template manager as chat features. The first
 * test sets an IDE rule and a project rule, then reads them back three ways: as context
 * attachments, as raw rule texts, and inside a chat prompt built from a context drawer. The second
 * test saves a slash-command prompt and runs it from the editor's Prompt Library action group with
 * a line selected. It checks the text staged in the chat query box, and that the query box's
 * reference lookup offers the prompt.
 */
package com.android.studio.ml.templates

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChatPromptMaker
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.prompting.ruleTexts
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.google.studiobot.controller.querybox.ReferenceLookupProvider
import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.guessProjectDir
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde
import testsupport.editorPopupEvent
import testsupport.selectLine

/**
 * Each test opens its own project; the context-sharing setting and the saved prompts are app or
 * manager state, so the tests restore them.
 */
class RulesPromptsProviderTest {
  @Test
  fun `the rules the user wrote go to the chat as context and reach its prompt as rules`() {
    TestIde.withProject { project ->
      val rules = ChatContextProvider.getProviders().filterIsInstance<RulesPromptsProvider>().single()
      val manager = PromptTemplatesManager.getInstance(project)
      runBlocking {
        // Both rules start empty, and empty rules add nothing.
        assertEquals(emptyList<Attachment>(), rules.getContext(project).toList())
        assertEquals(0, rules.getContextDrawerDisplayInfo(project)!!.attachmentCount)

        manager.setBuiltInPrompt(RulesPromptsProvider.GROUP, RulesPromptsProvider.IDE_RULE, PromptTemplateScheme.IDE, "Answer in French.\n")
        manager.setBuiltInPrompt(RulesPromptsProvider.GROUP, RulesPromptsProvider.PROJECT_RULE_ID, PromptTemplateScheme.PROJECT, "Use Kotlin.")
        // Context attachments drop the trailing newline of the IDE rule and are tagged rules.ide
        // and rules.project.
        assertEquals(
          listOf(Attachment.Rule("rules.ide", "Answer in French."), Attachment.Rule("rules.project", "Use Kotlin.")),
          rules.getContext(project).toList(),
        )
        // getRuleTexts returns the stored texts as set, newline included.
        assertEquals(listOf("Answer in French.\n", "Use Kotlin."), rules.getRuleTexts(project))
        assertEquals(2, rules.getContextDrawerDisplayInfo(project)!!.attachmentCount)

        // With context sharing allowed, the rules of the context drawer go with the chat's query as rules.
        val settings = StudioBotAppSettings.getInstance()
        // The mode in force is saved and restored in the finally block.
        val mode = settings.contextSharingMode.value
        settings.setContextSharingMode(ContextSharingMode.AlwaysShare)
        // SupervisorJob keeps a failing child from cancelling the drawer's scope; the scope is
        // cancelled in finally so nothing outlives the test.
        val scope = CoroutineScope(SupervisorJob())
        try {
          val session = SessionManager.getInstance(project).createSession(SessionManager.User.Guest, ResponseMode.Chat, "Rules")!!
          val drawer = ContextDrawerState(project, MutableStateFlow(session.sessionInfo), scope)
          // Only the rules provider is in the drawer, so the prompt's rules come from it alone.
          drawer.contextProviders = listOf(ContextDrawerState.ContextProviderWithDisplayInfo(rules, null, enabled = true))
          val prompt = ChatPromptMaker.makePrompt(project, "Hello", emptyList(), drawer, emptyList(), session)
          // In the prompt the rules appear trimmed, as in the context attachments.
          assertEquals(listOf("Answer in French.", "Use Kotlin."), ruleTexts(prompt))
        } finally {
          scope.cancel()
          settings.setContextSharingMode(mode)
        }

        // The IDE rule is emptied so a later test again finds both rules empty, as the first
        // assertions require.
        manager.setBuiltInPrompt(RulesPromptsProvider.GROUP, RulesPromptsProvider.IDE_RULE, PromptTemplateScheme.IDE, "")
      }
    }
  }

  @Test
  fun `a saved prompt runs from the editor's Prompt Library menu with its macros filled, and the query box offers it`() {
    TestIde.withProject(mapOf("src/Main.kt" to "fun main() {\n    println(\"hi\")\n}\n")) { project ->
      val saved = PromptTemplatesManager.getInstance(project).loadState().slashCommandsPrompts
      // \$ keeps $SELECTION as a macro in the template instead of Kotlin string interpolation.
      saved["tests"] = "Write tests for:\n\$SELECTION"
      StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.NeverShare)
      try {
        val file = project.guessProjectDir()!!.findFileByRelativePath("src/Main.kt")!!
        // selectLine(1) selects the println line, the second line of the file, which ends up in
        // $SELECTION.
        val event = editorPopupEvent(project, file) { it.selectLine(1) }
        // The Prompt Library group holds one action for each saved prompt, so it has just the one
        // here.
        val prompt = (ActionManager.getInstance().getAction("StudioBot.PromptLibrary") as ActionGroup).getChildren(event).single()
        assertEquals("tests", prompt.templatePresentation.text)
        // Without context sharing the filled prompt is staged in the chat's query box.
        val staged = runBlocking {
          // UNDISPATCHED starts the collection before the action runs, so the collector is already
          // waiting when the request is emitted.
          val request = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(30_000) { BotToolWindowService.getInstance(project).stageQueryRequests.first() } }
          // The action runs on the event dispatch thread, and invokeAndWait returns after it has
          // run.
          SwingUtilities.invokeAndWait { prompt.actionPerformed(event) }
          request.await()
        }
        // trimEnd drops the line break that follows the selected line.
        assertEquals("Write tests for:\n    println(\"hi\")", staged.text.trimEnd())

        // In the query box, '@' and part of its name offer it; choosing it puts its text into the query.
        val offered = runBlocking { ReferenceLookupProvider.all().flatMap { it.getReferencesByPrefix(ReferenceLookupProvider.Context(project), "TES", 10) } }
        val reference = offered.single { it.category == QueryReference.Category.PROMPT_LIBRARY }
        // The reference keeps the unfilled template; $SELECTION is not replaced here.
        assertEquals("tests" to "Write tests for:\n\$SELECTION", reference.shortName to reference.promptString)
      } finally {
        saved.clear()
      }
    }
  }
}
