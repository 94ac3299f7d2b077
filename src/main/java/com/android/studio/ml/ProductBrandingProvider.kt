/*
 * Declares the read-only texts, icons and composables that the chat window, editor and status bar
 * menus, and diff views read to present the assistant. Some values depend on arguments: the
 * response mode, whether context attachments are enabled, the flags, and the user info.
 * getInstance always returns the factory's first-party branding. Branding for a particular model
 * comes from the factory's forModel instead.
 */
package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.project.Project
import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** The names, texts and icons under which the assistant presents itself. */
interface ProductBrandingProvider {
  /**
   * Label of the banner shown for agent mode while it is in preview.
   */
  val agentModePreviewBanner: String
  val isPreview: Boolean
  val productName: String
  val toolWindowTitle: String
  val toolWindowIcon: Icon

  /**
   * Varies with the chat's response mode. sampleQueries takes the same argument.
   */
  fun greetingSecondLine(responseMode: ResponseMode): String

  val chatWelcomeMessage: String
  val chatWelcomeInformation: ChatWelcomeInformation?
  val tipsCardInformation: TipsCardInformation?
  val announcementCardInformation: AnnouncementCardInformation?

  fun sampleQueries(responseMode: ResponseMode): List<String>

  /**
   * The hint may differ depending on whether the user can attach context.
   */
  fun queryBoxHint(contextAttachmentEnabled: Boolean): String

  fun defaultRunningQueryStateMessage(): String

  val documentationUrl: String
  val releaseNotesUrl: String
  val completionStatusProductPrefix: String
  val experimentalNoticeHtml: String
  val experimentalNoticeMarkdown: String
  val signInText: String

  /**
   * Gets the flags and the resolved user info, so the badge can depend on the tier.
   * supportsTierChip is passed through as the caller gives it.
   */
  @Composable
  fun TierBadgeUi(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo, supportsTierChip: Boolean, modifier: Modifier)

  /**
   * Nullable: callers must handle the case where it gives no banner text.
   */
  fun bottomTimelineTierBannerText(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo, supportsTierChip: Boolean): String?

  @Composable fun UserQuotaIndicatorUi(modifier: Modifier)

  /**
   * Takes nullable user info, so it has to give an answer even when no user info is resolved.
   */
  fun emptyStateMessage(userInfo: GeminiUserInfo?): EmptyStateMessage?

  val releaseChannel: String?
  val responseStoppedText: String
  /**
   * An icon key for the Compose (Jewel) UI, unlike the Swing Icon values elsewhere in this
   * interface.
   */
  val botAvatarKey: IntelliJIconKey
  val askText: String
  val askDescription: String
  val agentsToolsDeprecationMessage: AgentsToolsDeprecationsMessage?
  val editorMenuText: String
  val editorMenuIcon: Icon
  val suggestCommitMessageIcon: Icon
  /**
   * Text of the status bar menu. The four icons below are one for each of its states: active,
   * ignored, offline and inactive.
   */
  val statusBarMenuText: String
  val statusBarMenuIconActive: Icon
  val statusBarMenuIconIgnored: Icon
  val statusBarMenuIconOffline: Icon
  val statusBarMenuIconInActive: Icon
  val settingsMenuText: String
  val quickfixText: String
  /**
   * Labels in the diff view for keeping or reverting one change or all changes. The "InEditor"
   * variants and their toolbar descriptions are for changes reviewed inside the editor.
   */
  val diffKeepChange: String
  val diffKeepAll: String
  val diffRevertChange: String
  val diffRevertAll: String
  val diffAiChangeReview: String
  val diffInEditorKeep: String
  val diffInEditorRevert: String
  val diffInEditorKeepToolbarDescription: String
  val diffInEditorRevertToolbarDescription: String

  /**
   * The caller supplies defaultName and always gets a non-null name back.
   */
  fun getModelConfigProviderName(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo?, defaultName: String): String

  /**
   * Goes through ProductBrandingProviderFactory, so swapping the factory changes every caller's
   * branding.
   */
  companion object {
    /** The first-party branding. */
    @JvmStatic fun getInstance(): ProductBrandingProvider = ProductBrandingProviderFactory.getInstance().forFirstParty()
  }
}

/** A welcome text shown above an empty chat. */
class ChatWelcomeInformation(val title: String, val markdown: String, val onUrlClick: (String) -> Unit = {})

/** A card of tips shown in an empty chat. */
class TipsCardInformation(val markdown: String, val onUrlClick: (String) -> Unit)

/** An announcement card shown in an empty chat until dismissed. */
class AnnouncementCardInformation(
  val markdown: String,
  val onDismiss: () -> Unit,
  val title: String? = null,
  val icon: IconKey? = null,
  val onUrlClick: (String) -> Unit = {},
)

/** A message shown instead of the sample queries of an empty chat. */
class EmptyStateMessage(val markdown: String, val onUrlClick: (Project, String) -> Unit = { _, _ -> })

/** Tells the user that agent tools are going away. */
class AgentsToolsDeprecationsMessage(val markdown: String)
