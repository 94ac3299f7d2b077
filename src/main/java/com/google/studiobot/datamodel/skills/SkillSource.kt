package com.google.studiobot.datamodel.skills

import com.google.studiobot.datamodel.config.ConfigScope

/** Where a skill was found: the skills folder kind and the scope of its root. */
data class SkillSource(val folder: SkillFolder, val scope: ConfigScope)

enum class SkillFolder {
  DOT_ANDROID_STUDIO_SKILLS,
  DOT_AGENTS_SKILLS,
  DOT_SKILLS,
  UNKNOWN,
}
