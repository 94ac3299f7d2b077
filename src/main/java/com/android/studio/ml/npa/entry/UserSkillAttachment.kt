package com.android.studio.ml.npa.entry

import com.google.studiobot.agentsdk.skills.SkillParser
import com.google.studiobot.datamodel.skills.Skill
import java.io.File

/** A skills folder the user attached, with the skills found in it. */
data class UserSkillAttachment(val directory: File, val skills: List<Skill>)

/** The skill of [dir] (its SKILL.md). */
fun initializeSkill(dir: File): Skill {
  val file = File(dir, "SKILL.md").toPath()
  return SkillParser.parse(file.toFile().readText(), file, null)
}
