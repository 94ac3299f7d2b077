package com.google.studiobot.agentsdk

import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.SkillFolder
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** Skills are found in the project's and the user's skills folders; the project's win on a name clash. */
class SkillsTest {
  private fun skill(name: String, description: String) = "---\nname: $name\ndescription: $description\n---\nDo it well.\n"

  @Test
  fun skillsAreDiscoveredByScope() {
    val home = Files.createTempDirectory("skills-home")
    Files.createDirectories(home.resolve(".agents/skills/review"))
    Files.writeString(home.resolve(".agents/skills/review/SKILL.md"), skill("review", "from home"))
    Files.createDirectories(home.resolve(".skills/release"))
    Files.writeString(home.resolve(".skills/release/SKILL.md"), skill("release", "from home"))
    val oldHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString())
    try {
      val files =
        mapOf(
          ".android-studio/skills/review/SKILL.md" to skill("review", "from the project"),
          ".skills/broken/SKILL.md" to "no frontmatter here",
        )
      TestIde.withProject(files) { project ->
        val skills = runBlocking { SkillRegistry.getInstance(project).getAllSkills() }.sortedBy { it.frontmatter.name }
        assertEquals(listOf("release", "review"), skills.map { it.frontmatter.name })
        val review = skills.last()
        assertEquals("from the project", review.frontmatter.description)
        assertEquals(ConfigScope.PROJECT_ROOT, review.source!!.scope)
        assertEquals(SkillFolder.DOT_ANDROID_STUDIO_SKILLS, review.source!!.folder)
        assertEquals(SkillFolder.DOT_SKILLS, skills.first().source!!.folder)
        assertEquals(2, runBlocking { SkillRegistry.getInstance(project).getModelInvocableSkills() }.size)
      }
    } finally {
      System.setProperty("user.home", oldHome)
    }
  }
}
