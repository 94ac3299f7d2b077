/*
 * Loads a project's skills on the IO dispatcher. A ConfigLocator built from SKILL_SEARCH_RULES
 * finds skill files, each file's subdirectory selects a SkillFolder, and SkillParser turns the
 * file and its source into a Skill. The paths to watch come from the search subdirectories of
 * rules scoped to USER_HOME.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.agentsdk.config.ConfigLocator
import com.google.studiobot.agentsdk.config.ConfigProjectEnvironment
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [SkillProvider] that reads skills located by [SKILL_SEARCH_RULES]. Located files are mapped to a
 * [SkillFolder] by their subdirectory:
 * * `.android-studio/skills` subdirectory
 * * `.agents/skills` subdirectory
 * * `.skills` subdirectory
 *
 * Roots to watch are the search subdirectories of the rules that apply to the user home folder.
 */
class UserSkillProvider(private val environmentOverride: ConfigProjectEnvironment? = null) :
  SkillProvider {

  override suspend fun getSkills(project: Project): List<Skill> =
    withContext(Dispatchers.IO) {
      // When an override is given, it is used as is and the project is not asked for an
      // environment.
      val environment = environmentOverride ?: ConfigProjectEnvironment.compute(project)
      val locator = ConfigLocator<Skill>(SKILL_SEARCH_RULES)
      val files = locator.locateFiles(environment, where = null)
      // mapNotNull drops any file for which parseAndLog returns null, so one bad file does not
      // empty the list.
      files.mapNotNull { locatedFile ->
        val folder =
          when (locatedFile.subDir) {
            // Matching is on the exact subdirectory string, so any other subdirectory yields
            // SkillFolder.UNKNOWN rather than being skipped.
            STUDIO_SKILLS -> SkillFolder.DOT_ANDROID_STUDIO_SKILLS
            AGENTS_SKILLS -> SkillFolder.DOT_AGENTS_SKILLS
            SKILLS -> SkillFolder.DOT_SKILLS
            else -> SkillFolder.UNKNOWN
          }
        val source = SkillSource(folder, locatedFile.scope)
        SkillParser.parseAndLog(locatedFile.file, source)
      }
    }

  override fun getSkillRootsToWatch(project: Project): List<String> {
    // Without a user.home property, nothing is watched.
    val userHome = System.getProperty("user.home") ?: return emptyList()
    // Each subdirectory of a USER_HOME rule becomes one path; for example, /home/dev with
    // .agents/skills gives /home/dev/.agents/skills.
    return SKILL_SEARCH_RULES.filter { ConfigScope.USER_HOME in it.scopes }.flatMap {
      it.searchSubDirs
    }.map { subDir -> "$userHome/$subDir" }
  }

  companion object {
    const val STUDIO_SKILLS: String = ".android-studio/skills"
    const val AGENTS_SKILLS: String = ".agents/skills"
    const val SKILLS: String = ".skills"
  }
}
