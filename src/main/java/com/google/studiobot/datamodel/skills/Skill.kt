package com.google.studiobot.datamodel.skills

import java.nio.file.Path

/** A skill: instructions in a SKILL.md file with a frontmatter naming and describing it. */
data class Skill(
  val frontmatter: SkillFrontmatter,
  val instructions: String,
  val file: Path,
  val source: SkillSource?,
  val isEnabled: Boolean = true,
)

data class SkillFrontmatter(val name: String, val description: String)
