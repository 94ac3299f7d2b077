package com.android.studio.ml.bot.context

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.icon.IconKey

/** Adds attachments to every chat query; each one is a switch in the context drawer. */
interface ChatContextProvider {
  /** How the drawer shows this provider, or null to show nothing. */
  suspend fun getContextDrawerDisplayInfo(project: Project): ContextDrawerDisplayInfo?

  suspend fun getContext(project: Project): Collection<Attachment>

  companion object {
    val EP_NAME: ExtensionPointName<ChatContextProvider> = ExtensionPointName("com.android.sml.chatContextProvider")

    fun getProviders(): List<ChatContextProvider> = EP_NAME.extensionList
  }
}

/** A context provider's entry in the context drawer. */
data class ContextDrawerDisplayInfo(
  val title: String,
  val subtitle: String?,
  val icon: IconKey?,
  val attachmentCount: Int,
  val enabledByDefault: Boolean,
  val description: String?,
)
