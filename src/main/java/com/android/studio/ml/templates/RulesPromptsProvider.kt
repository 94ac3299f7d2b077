/*
 * Supplies the two built-in rules, IDE and project, and exposes those that have text as chat
 * context attachments. idePrompts and projectPrompts declare the rule definitions, and
 * getRulePrompts reads their templates back through PromptTemplatesManager; getRuleTexts,
 * getContext and the drawer info all depend on it. The isPromptLibraryRulesEnabled flag gates
 * every path, so with it off they yield empty lists or null.
 */
package com.android.studio.ml.templates

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.context.ContextDrawerDisplayInfo
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.ide.impl.TrustedProjects
import com.intellij.openapi.project.Project
import icons.SmlIconsCompose

/** [BuiltInPromptsProvider] with two rules: IDE rule and Project rule. */
class RulesPromptsProvider(override val groupId: String = GROUP) : BuiltInPromptsProvider, ChatContextProvider {

  /**
   * Returns the non-blank rule texts of the IDE rule and, for trusted projects, the Project rule,
   * if rules are enabled.
   */
  fun getRuleTexts(project: Project): List<String> {
    return getRulePrompts(project).map { it.text }
  }

  private fun getRulePrompts(project: Project): List<PromptTemplate> {
    // With the flag off there are no rules, so getRuleTexts and getContext return empty lists.
    if (!StudioBotFlags.getInstance().isPromptLibraryRulesEnabled) {
      return emptyList()
    }

    val prompts =
      PromptTemplatesManager.getInstance(project).builtInPrompts(this)

    // The lookup matches on definition id; a missing template gives null, which listOfNotNull then
    // drops.
    val ideRule = prompts.find { it.promptDefinition?.id == IDE_RULE }
    // The project rule is only applied to trusted projects.
    val projectRule = if (TrustedProjects.isTrusted(project)) {
      prompts.find { it.promptDefinition?.id == PROJECT_RULE_ID }
    } else null

    // Whitespace-only rules are removed, so the result holds zero to two templates, IDE rule
    // first.
    return listOfNotNull(ideRule, projectRule).filter { it.text.isNotBlank() }
  }

  override suspend fun getContextDrawerDisplayInfo(project: Project): ContextDrawerDisplayInfo? {
    if (!StudioBotFlags.getInstance().isPromptLibraryRulesEnabled) {
      return null
    }

    val currentAttachments = getContext(project)
    // The count selects the message, for example two attachments select the plural key with 2 as
    // its argument, while zero uses a key with no argument.
    val details = when (currentAttachments.count()) {
        0 -> SmlBundle.message("sml.studiobot.settings.prompt.templates.group.rules.zero")
        1 -> SmlBundle.message("sml.studiobot.settings.prompt.templates.group.rules.sg", currentAttachments.size)
        else -> SmlBundle.message("sml.studiobot.settings.prompt.templates.group.rules.pl", currentAttachments.size)
      }

    return ContextDrawerDisplayInfo(
      displayName,
      details,
      SmlIconsCompose.rulesContext,
      currentAttachments.count(),
      editable = true,
      SmlBundle.message("sml.studiobot.prompt.library.context.drawer.tooltip"),
    )
  }

  override suspend fun getContext(project: Project): Collection<Attachment> {
    // Each attachment id is "rules." plus the definition id, such as "rules.project", and its text
    // is trimmed of surrounding whitespace.
    return getRulePrompts(project).map { Attachment.Rule("rules.${it.promptDefinition?.id}", it.text.trim()) }
  }

  companion object {
    internal const val GROUP = "rules"
    internal const val IDE_RULE = "ide"
    internal const val PROJECT_RULE_ID = "project"
  }

  override val displayName by lazy {
    SmlBundle.message("sml.studiobot.settings.prompt.templates.group.rules")
  }

  override val description =
    """
    <p>Rules help AI understand your preferences for more accurate and tailored code assistance.
     When you set these preferences once, they are automatically applied to all subsequent prompts sent to AI Assistance chat.
     You can add your preferred language, tone and style guidelines or additional information about your project.
     <a href="https://d.android.com/r/studio-ui/gemini-rules">Learn more</a>
    </p>
  """.trim()

  override val displayPriority = 10

  override fun descriptionForEditor() = description

  override fun idePrompts(): List<PromptDefinition> {
    return if (StudioBotFlags.getInstance().isPromptLibraryRulesEnabled)
        // The definition's text argument is empty; the rule text itself is read back from the
        // template manager in getRulePrompts.
        listOf(PromptDefinition(IDE_RULE, SmlBundle.message("sml.studiobot.settings.prompt.templates.group.rules.ide"), "")) else emptyList()
  }

  override fun projectPrompts(project: Project): List<PromptDefinition> {
    return if (StudioBotFlags.getInstance().isPromptLibraryRulesEnabled)
        // This checks the same flag as getRulePrompts, so no project rule definition exists while
        // rules are disabled.
        listOf(PromptDefinition(PROJECT_RULE_ID, SmlBundle.message("sml.studiobot.settings.prompt.templates.group.rules.project"), "")) else emptyList()

  }
}
