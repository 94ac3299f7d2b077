/*
 * Checks skill discovery end to end: SKILL.md files are written under a temporary user home and
 * into a test project, user.home is pointed at that home, and SkillRegistry is asked for what it
 * finds. The project's review skill must shadow the home one, the file without frontmatter must be
 * dropped, and each remaining skill must carry its scope and folder. A conversation on the default
 * agent then runs once against ModelServer so its single system step can be checked for one line
 * per skill. Because user.home is process-wide, the old value is put back in a finally block.
 */
package com.google.studiobot.agentsdk

import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.SkillFolder
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** Skills are found in the project's and the user's skills folders (the project's win on a name clash) and listed in the agent's system prompt. */
class SkillsTest {
  /**
   * Builds SKILL.md text as a frontmatter block between --- lines followed by a body;
   * skill("review", "from home") yields name review and description from home.
   */
  private fun skill(name: String, description: String) = "---\nname: $name\ndescription: $description\n---\nDo it well.\n"

  @Test
  fun skillsAreDiscoveredByScope() {
    val home = Files.createTempDirectory("skills-home")
    Files.createDirectories(home.resolve(".agents/skills/review"))
    Files.writeString(home.resolve(".agents/skills/review/SKILL.md"), skill("review", "from home"))
    Files.createDirectories(home.resolve(".skills/release"))
    Files.writeString(home.resolve(".skills/release/SKILL.md"), skill("release", "from home"))
    // Kept so the finally can restore it; otherwise later tests in the same process would keep
    // reading skills from this temporary home.
    val oldHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString())
    try {
      // A second review skill that must override the home copy, and a file with no frontmatter
      // that must not show up in the registry.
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
        // The winning review skill reports the project root as its scope, so the home copy under
        // .agents/skills really was shadowed.
        assertEquals(ConfigScope.PROJECT_ROOT, review.source!!.scope)
        assertEquals(SkillFolder.DOT_ANDROID_STUDIO_SKILLS, review.source!!.folder)
        // release came from the home .skills folder, so its folder is DOT_SKILLS even though its
        // scope is the user's.
        assertEquals(SkillFolder.DOT_SKILLS, skills.first().source!!.folder)
        // Both discovered skills are model-invocable; the broken file adds none.
        assertEquals(2, runBlocking { SkillRegistry.getInstance(project).getModelInvocableSkills() }.size)

        // The default agent's system prompt lists them, each with the SKILL.md the model reads.
        ModelServer().start().use { server ->
          val conversation = ConversationManager.getInstance(project).createConversation()
          runBlocking {
            // The conversation must be configured with a model before a query can be submitted;
            // the query is what makes the system prompt appear in the trajectory.
            conversation.configureWith(standInModel(server.baseUrl), RunConfig(), GenerationConfig.defaultForAgent())
            conversation.submitUserQuery("reply: ok")
          }
          // single() fails on zero or on several system steps, so one query must record exactly
          // one.
          val prompt = conversation.conversationTrajectory.steps.filterIsInstance<SystemStep>().single().text
          assertTrue(prompt.contains("- review: from the project (${review.file})"), prompt)
          assertTrue(prompt.contains("- release: from home (${skills.first().file})"), prompt)
        }
      }
    } finally {
      // Restores the process-wide home even when an assertion above failed.
      System.setProperty("user.home", oldHome)
    }
  }
}
