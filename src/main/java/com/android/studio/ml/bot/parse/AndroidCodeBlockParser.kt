package com.android.studio.ml.bot.parse

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.android.tools.idea.studiobot.mimetype.isGradle
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/**
 * Gradle build-script, manifest and resource XML blocks: in a project with an Android module, a block that
 * declares dependencies offers to add them to a module, a manifest block to merge it into the manifest, and
 * a resource block to add it to the module's resources; besides what the block's base language offers.
 */
class AndroidCodeBlockParser : CodeBlockParser {
  override val languages: List<MimeType> = listOf(MimeType.GRADLE, MimeType.GRADLE_KTS, MimeType.MANIFEST, MimeType.XML)

  override fun parse(
    response: String,
    conversationId: String,
    metadata: SmlMetadata,
    language: MimeType,
    project: Project,
    context: PsiElement?,
  ): CodeChunk {
    val base = CodeBlockParser.getInstance(language.base())?.takeIf { it !is AndroidCodeBlockParser }
      ?.parse(response, conversationId, metadata, language, project, context)
      ?: CodeChunk(response, conversationId, metadata, language)
    val services = AndroidPluginServices.current()
    if (services == null || ModuleManager.getInstance(project).modules.none(services.isAndroidModuleFilter)) return base
    val dependencies =
      if (!language.isGradle()) emptyList()
      else DEPENDENCY.findAll(response).map { match ->
        DependencyInfo(match.groupValues[2], DependencyType.entries.first { it.gradleName == match.groupValues[1] })
      }.toList()
    val action =
      when {
        dependencies.isNotEmpty() -> CodeBlockAction.ADD_DEPENDENCIES
        language == MimeType.MANIFEST -> CodeBlockAction.INSERT_MANIFEST
        language == MimeType.XML && services.getResourceFolderType(response) != null -> CodeBlockAction.INSERT_RESOURCES
        else -> return base
      }
    return base.copy(actions = listOf(action) + base.actions, precomputedDependencies = dependencies)
  }

  private companion object {
    /** `implementation("group:name:version")` or `implementation 'group:name:version'`, for each configuration of [DependencyType]. */
    val DEPENDENCY =
      Regex("""^\s*(${DependencyType.entries.joinToString("|") { it.gradleName }})\s*\(?\s*["']([^"':\s]+:[^"':\s]+(?::[^"'\s]+)?)["']""", RegexOption.MULTILINE)
  }
}
