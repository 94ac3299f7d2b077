package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.intellij.openapi.project.Project

/** The skills of a project (a project service). */
interface SkillRegistry {
  /** The enabled skills the model may run. */
  suspend fun getModelInvocableSkills(): List<Skill>

  /** All skills, one per name. */
  suspend fun getAllSkills(): List<Skill>

  companion object {
    fun getInstance(project: Project): SkillRegistry = project.getService(SkillRegistry::class.java)
  }
}
