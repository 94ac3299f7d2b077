package com.android.studio.ml.bot.context

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Adds context to chat queries while the user has it switched on in the context drawer; registered at the
 * extension point `com.android.sml.chatContextProvider`.
 */
interface ChatContextProvider {
  /** How the provider shows in the drawer, or null when it has nothing to offer in [project]. */
  suspend fun getContextDrawerDisplayInfo(project: Project): ContextDrawerDisplayInfo?

  suspend fun getContext(project: Project): Collection<Attachment>

  companion object {
    private val EP_NAME = ExtensionPointName.create<ChatContextProvider>("com.android.sml.chatContextProvider")

    @JvmStatic fun getProviders(): List<ChatContextProvider> = EP_NAME.extensionList
  }
}
