package com.google.studiobot.agentsdk.skills

import com.intellij.openapi.project.Project

/** The part of the agent's system message that tells about the skills it may use. */
object SkillsPrompt {
  /** Lists the enabled skills the model may run, with their instruction files; null when there are none. */
  suspend fun getSystemMessagePrompt(project: Project): String? {
    val skills = SkillRegistry.getInstance(project).getModelInvocableSkills()
    if (skills.isEmpty()) return null
    return buildString {
      append("You have these skills. When a task matches a skill's description, read its file and follow ")
      append("its instructions:\n")
      skills.forEach { skill ->
        append("- ${skill.frontmatter.name}: ${skill.frontmatter.description} (${skill.file})\n")
      }
    }
  }
}
