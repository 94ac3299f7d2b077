package com.android.studio.ml.templates

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

/**
 * The user's texts of the built-in prompts: those kept for the IDE in the IDE's properties, those
 * kept for the project in the project's `promptTemplates.xml`. A prompt the user has not edited
 * has its default text.
 */
@Service(Service.Level.PROJECT)
@State(name = "PromptTemplates", storages = [Storage("promptTemplates.xml")])
class PromptTemplatesManager(private val project: Project) :
  SimplePersistentStateComponent<PromptTemplatesManager.ProjectTemplates>(ProjectTemplates()) {
  class ProjectTemplates : BaseState() {
    /** Edited texts by "group/id". */
    var texts by map<String, String>()

    /** The user's own slash commands of the transform prompt: command name to prompt text. */
    var slashCommandsPrompts by map<String, String>()
  }

  /** The project's prompt texts as kept now. */
  fun loadState(): ProjectTemplates = state

  /** The user's saved prompts of the prompt library (also the transform prompt's slash commands), by name. */
  fun savedPrompts(): List<PromptTemplate> =
    state.slashCommandsPrompts.map { (name, text) -> PromptTemplate(name, text, PromptTemplateScheme.PROJECT) }

  /** The prompts of [provider], IDE ones first, each with the user's text. */
  fun builtInPrompts(provider: BuiltInPromptsProvider): List<PromptTemplate> =
    provider.idePrompts().map { template(provider.groupId, it, PromptTemplateScheme.IDE) } +
      provider.projectPrompts(project).map { template(provider.groupId, it, PromptTemplateScheme.PROJECT) }

  /** The text of prompt [id] of group [groupId] kept in [scheme], or null when no such prompt exists. */
  fun builtInPrompt(groupId: String, id: String, scheme: PromptTemplateScheme): String? {
    val provider = BuiltInPromptsProvider.EP_NAME.extensionList.firstOrNull { it.groupId == groupId } ?: return null
    val definitions = if (scheme == PromptTemplateScheme.IDE) provider.idePrompts() else provider.projectPrompts(project)
    val definition = definitions.firstOrNull { it.id == id } ?: return null
    return template(groupId, definition, scheme).text
  }

  /** Keeps [text] as the user's text of prompt [id] of group [groupId] in [scheme]. */
  fun setBuiltInPrompt(groupId: String, id: String, scheme: PromptTemplateScheme, text: String) {
    val key = "$groupId/$id"
    when (scheme) {
      PromptTemplateScheme.IDE -> PropertiesComponent.getInstance().setValue(IDE_KEY_PREFIX + key, text)
      PromptTemplateScheme.PROJECT -> {
        state.texts[key] = text
        state.incrementModificationCount()
      }
    }
  }

  private fun template(groupId: String, definition: BuiltInPromptsProvider.PromptDefinition, scheme: PromptTemplateScheme): PromptTemplate {
    val key = "$groupId/${definition.id}"
    val edited =
      when (scheme) {
        PromptTemplateScheme.IDE -> PropertiesComponent.getInstance().getValue(IDE_KEY_PREFIX + key)
        PromptTemplateScheme.PROJECT -> state.texts[key]
      }
    return PromptTemplate(definition.name, edited ?: definition.text, scheme, definition)
  }

  companion object {
    private const val IDE_KEY_PREFIX = "prompt.templates."

    @JvmStatic fun getInstance(project: Project): PromptTemplatesManager = project.getService(PromptTemplatesManager::class.java)
  }
}
