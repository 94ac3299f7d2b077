package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.controller.querybox.ReferenceLookupProvider
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.SkillReference
import com.intellij.openapi.util.text.StringUtil

/** Provides references to skills that can be attached to a user's query. */
class SkillReferenceLookupProvider : ReferenceLookupProvider {

  /**
   * Returns a list of skill references for the project of the given `context` and `prefix`.
   *
   * `prefix` is the leading part of user-typed text that is used to constrain the references
   * returned.
   */
  override suspend fun getReferencesByPrefix(
    context: ReferenceLookupProvider.Context,
    prefix: String,
    maxReferences: Int,
  ): List<QueryReference> {
    // The sequence is lazy, so filtering stops once maxReferences matches are found, and registry
    // order is kept.
    val registry = SkillRegistry.getInstance(context.project)
    return registry.getAllSkills()
      .asSequence()
      .filter { skill -> match(skill, prefix) }
      .map { skill -> SkillReference(skill) }
      .take(maxReferences)
      .toList()
  }

  private fun match(skill: Skill, searchText: String): Boolean {
    // Exactly "skill" (case-sensitive) lists every skill; any other text must occur anywhere in
    // the skill name, ignoring case, e.g. "test" matches "UnitTest".
    return searchText == MATCH_ALL || StringUtil.containsIgnoreCase(skill.frontmatter.name, searchText)
  }

  companion object {
    const val MATCH_ALL: String = "skill"
  }
}
