package com.google.studiobot.ui.querybox

import com.google.studiobot.datamodel.skills.Skill

/** An @-reference to an agent skill: the query asks the agent to use it. */
data class SkillReference(val skill: Skill) : QueryReference {
  override val shortName: String get() = skill.frontmatter.name
  override val detailedName: String get() = skill.file.toString()
  override val promptString: String get() = "the skill \"${skill.frontmatter.name}\" (${skill.file})"
  override val category: QueryReference.Category get() = QueryReference.Category.SKILLS
}
