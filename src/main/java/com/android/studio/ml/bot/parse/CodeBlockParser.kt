package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/**
 * Parses code blocks of some languages into fragments and offers the actions that fit them; registered at
 * the extension point `com.android.studio.ml.codeBlockParser`.
 */
interface CodeBlockParser {
  val languages: List<MimeType>

  fun parse(
    response: String,
    conversationId: String,
    metadata: SmlMetadata,
    language: MimeType,
    project: Project,
    context: PsiElement?,
  ): CodeChunk?

  /** The PSI of [fragment] as code in [context]'s file, or null when this parser makes none for it. */
  fun getPsiForFragment(fragment: CodeFragment, context: PsiElement): PsiElement? = null

  companion object {
    private val EP_NAME = ExtensionPointName.create<CodeBlockParser>("com.android.studio.ml.codeBlockParser")

    /** The registered parser for [language] (or its base type), or null when none is registered. */
    @JvmStatic
    fun getInstance(language: MimeType): CodeBlockParser? =
      EP_NAME.extensionList.firstOrNull { language in it.languages }
        ?: EP_NAME.extensionList.firstOrNull { language.base() in it.languages }
  }
}
