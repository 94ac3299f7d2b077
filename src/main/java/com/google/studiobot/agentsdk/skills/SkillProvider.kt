package com.google.studiobot.agentsdk.skills

import com.google.studiobot.agentsdk.config.ConfigSearchRule
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Supplies skills; registered on [EP_NAME]. */
interface SkillProvider {
  suspend fun getSkills(project: Project): List<Skill>

  /** Folders whose changes may change the skills. */
  fun getSkillRootsToWatch(project: Project): List<String>

  companion object {
    val EP_NAME: ExtensionPointName<SkillProvider> = ExtensionPointName("com.google.studiobot.agentsdk.skillProvider")
  }
}

/** Skills are `SKILL.md` files, one per folder, in the skills folders of the project and the user's home. */
val SKILL_SEARCH_RULES: List<ConfigSearchRule> =
  listOf(
    ConfigSearchRule(
      fileName = "SKILL.md",
      searchSubDirs = listOf(UserSkillProvider.STUDIO_SKILLS, UserSkillProvider.AGENTS_SKILLS, UserSkillProvider.SKILLS),
      scopes = setOf(ConfigScope.PROJECT_ROOT, ConfigScope.USER_HOME),
      inChildFolders = true,
    )
  )
