/*
 * Gathers skills from every SkillProvider extension for the project and keeps one skill per
 * frontmatter name, taking the copy from the highest-ranked source scope. Construction starts
 * recursive watches on the providers' skill roots, and dispose releases them.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem

class SkillRegistryImpl(private val project: Project) : SkillRegistry, Disposable {

    /**
     * Roots are collected once at construction, so roots a provider reports later are not watched.
     */
    private val watchRequests = LocalFileSystem.getInstance().addRootsToWatch(
        SkillProvider.EP_NAME.extensionList.flatMap { it.getSkillRootsToWatch(project) },
        true,
    )

    override fun dispose() {
        LocalFileSystem.getInstance().removeWatchedRoots(watchRequests)
    }

    override suspend fun getModelInvocableSkills(): List<Skill> {
        return getAllSkills().filter { it.isEnabled }
    }

    override suspend fun getAllSkills(): List<Skill> {
        val allSkills = SkillProvider.EP_NAME.extensionList.flatMap { provider ->
            provider.getSkills(project)
        }

        // On equal priority, maxBy keeps the first skill found, in provider extension order.
        return allSkills.groupBy { it.frontmatter.name }.map { entry ->
            // Conflict resolution: Prefer skills in higher priority scopes (e.g. project > user > ide)
            entry.value.maxBy { it.source.priority }
        }
    }

    /**
     * A null source or an unlisted scope ranks 0, below IDE. For example, a PROJECT_ROOT skill (3)
     * replaces a USER_HOME skill (2) with the same name.
     */
    private val SkillSource?.priority: Int
        get() = when (this?.scope) {
            ConfigScope.PROJECT_ROOT -> 3
            ConfigScope.USER_HOME -> 2
            ConfigScope.IDE -> 1
            else -> 0
        }
}
