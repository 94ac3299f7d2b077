package com.android.studio.ml.templates

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * A group of prompts the plug-in brings (rules, the commit-message prompt...), which the user can
 * edit at IDE level and per project; registered at `com.android.sml.builtInPromptsProvider`.
 */
interface BuiltInPromptsProvider {
  val groupId: String
  val displayName: String
  val description: String

  /** Groups show by this, lowest first. */
  val displayPriority: Int

  fun descriptionForEditor(): String = description

  /** The group's prompts kept for the whole IDE. */
  fun idePrompts(): List<PromptDefinition> = emptyList()

  /** The group's prompts kept per project. */
  fun projectPrompts(project: Project): List<PromptDefinition> = emptyList()

  /** The `$NAME` macros the group's prompts may use. */
  fun macros(): List<Macro> = emptyList()

  /** A prompt: its id in the group, its name, and its default text. */
  data class PromptDefinition(val id: String, val name: String, val text: String)

  data class Macro(val name: String, val description: String)

  companion object {
    val EP_NAME = ExtensionPointName.create<BuiltInPromptsProvider>("com.android.sml.builtInPromptsProvider")
  }
}

/** A built-in prompt (see [BuiltInPromptsProvider.PromptDefinition]). */
typealias PromptDefinition = BuiltInPromptsProvider.PromptDefinition
