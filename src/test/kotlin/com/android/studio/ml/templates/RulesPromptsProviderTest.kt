package com.android.studio.ml.templates

import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde

class RulesPromptsProviderTest {
  @Test
  fun `the rules the user wrote go to the chat as context`() {
    TestIde.withProject { project ->
      val rules = ChatContextProvider.getProviders().filterIsInstance<RulesPromptsProvider>().single()
      val manager = PromptTemplatesManager.getInstance(project)
      runBlocking {
        // Both rules start empty, and empty rules add nothing.
        assertEquals(emptyList<Attachment>(), rules.getContext(project).toList())
        assertEquals(0, rules.getContextDrawerDisplayInfo(project)!!.attachmentCount)

        manager.setBuiltInPrompt(RulesPromptsProvider.GROUP, RulesPromptsProvider.IDE_RULE, PromptTemplateScheme.IDE, "Answer in French.\n")
        manager.setBuiltInPrompt(RulesPromptsProvider.GROUP, RulesPromptsProvider.PROJECT_RULE_ID, PromptTemplateScheme.PROJECT, "Use Kotlin.")
        assertEquals(
          listOf(Attachment.Rule("rules.ide", "Answer in French."), Attachment.Rule("rules.project", "Use Kotlin.")),
          rules.getContext(project).toList(),
        )
        assertEquals(listOf("Answer in French.\n", "Use Kotlin."), rules.getRuleTexts(project))
        assertEquals(2, rules.getContextDrawerDisplayInfo(project)!!.attachmentCount)

        manager.setBuiltInPrompt(RulesPromptsProvider.GROUP, RulesPromptsProvider.IDE_RULE, PromptTemplateScheme.IDE, "")
      }
    }
  }

}
