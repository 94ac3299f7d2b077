/*
 * Picks which of three ProductBrandingProvider instances should brand a chat, based on the
 * provider classes of the models in use, while also acting as a ProductBrandingProvider itself.
 * forModelProviderClasses returns one of the three constructor values, never this wrapper, and its
 * first-party test goes through ChatModelProvider's cached set of first-party names. Every
 * overridden property and function forwards to defaultBranding, so the wrapper on its own shows
 * default branding, and firstPartyBranding and thirdPartyBranding are reached only through the
 * chooser. As a data class, its equality and copy are based on the three branding fields.
 */
package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * Implementation of [ProductBrandingProvider] which returns the appropriate branding to use and
 * display depending on the model provider classes in use.
 */
data class ChatBrandingProvider(
  val defaultBranding: ProductBrandingProvider,
  val firstPartyBranding: ProductBrandingProvider,
  val thirdPartyBranding: ProductBrandingProvider,
) : ProductBrandingProvider {

  /**
   * Only the list size and, for a single entry, that entry decide the result. An empty list or
   * ["a", "b"] gives defaultBranding even when both entries are first-party, and a duplicated
   * ["a", "a"] also gives the default because its size is 2. ["a"] gives firstPartyBranding if "a"
   * is in the first-party set and thirdPartyBranding otherwise.
   */
  fun forModelProviderClasses(modelProviderClass: List<String>): ProductBrandingProvider {
    if (modelProviderClass.size != 1) {
      // First- or third-party branding is only chosen when exactly one provider class is in use
      return defaultBranding
    }
    // The lookup is an exact string match against a set that is built once, on first use, from the
    // providers registered at that moment.
    val isFirstParty = ChatModelProvider.isProviderClassFirstParty(modelProviderClass.first())
    return if (isFirstParty) firstPartyBranding else thirdPartyBranding
  }

  /**
   * Each getter forwards on every read instead of storing a value at construction, so callers see
   * whatever defaultBranding returns at that moment.
   */
  override val agentModePreviewBanner: String get() = defaultBranding.agentModePreviewBanner

  override val isPreview: Boolean get() = defaultBranding.isPreview

  override val productName: String get() = defaultBranding.productName

  override val toolWindowTitle: String get() = defaultBranding.toolWindowTitle

  override val toolWindowIcon: Icon get() = defaultBranding.toolWindowIcon

  /**
   * Arguments reach the delegate unchanged, so any variation by response mode is decided by
   * defaultBranding alone.
   */
  override fun greetingSecondLine(responseMode: ResponseMode): String =
    defaultBranding.greetingSecondLine(responseMode)

  override val chatWelcomeMessage: String get() = defaultBranding.chatWelcomeMessage

  override val chatWelcomeInformation: ChatWelcomeInformation?
    get() = defaultBranding.chatWelcomeInformation

  override val tipsCardInformation: TipsCardInformation? get() = defaultBranding.tipsCardInformation

  override val announcementCardInformation: AnnouncementCardInformation?
    get() = defaultBranding.announcementCardInformation

  override fun sampleQueries(responseMode: ResponseMode): List<String> =
    defaultBranding.sampleQueries(responseMode)

  override fun queryBoxHint(contextAttachmentEnabled: Boolean): String =
    defaultBranding.queryBoxHint(contextAttachmentEnabled)

  override fun defaultRunningQueryStateMessage(): String =
    defaultBranding.defaultRunningQueryStateMessage()

  override val documentationUrl: String get() = defaultBranding.documentationUrl

  override val releaseNotesUrl: String get() = defaultBranding.releaseNotesUrl

  override val completionStatusProductPrefix: String
    get() = defaultBranding.completionStatusProductPrefix

  override val experimentalNoticeHtml: String get() = defaultBranding.experimentalNoticeHtml

  override val experimentalNoticeMarkdown: String get() = defaultBranding.experimentalNoticeMarkdown

  override val signInText: String get() = defaultBranding.signInText

  @Composable
  override fun TierBadgeUi(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo,
    supportsTierChip: Boolean,
    modifier: Modifier,
  ) {
    // Invoking the delegate's composable from inside this one emits its badge at this point in the
    // composition, with the caller's modifier passed through for the delegate to apply.
    return defaultBranding.TierBadgeUi(studioBotFlags, userInfo, supportsTierChip, modifier)
  }

  override fun bottomTimelineTierBannerText(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo,
    supportsTierChip: Boolean,
  ): String? {
    return defaultBranding.bottomTimelineTierBannerText(
      studioBotFlags,
      userInfo,
      supportsTierChip,
    )
  }

  @Composable
  override fun UserQuotaIndicatorUi(modifier: Modifier) {
    return defaultBranding.UserQuotaIndicatorUi(modifier)
  }

  override fun emptyStateMessage(userInfo: GeminiUserInfo?): EmptyStateMessage? {
    // A null userInfo is passed straight through, and whether that yields a message is up to
    // defaultBranding.
    return defaultBranding.emptyStateMessage(userInfo)
  }

  override val releaseChannel: String?
    get() {
      return defaultBranding.releaseChannel
    }

  override val responseStoppedText: String
    get() {
      return defaultBranding.responseStoppedText
    }

  override val botAvatarKey: IntelliJIconKey get() = defaultBranding.botAvatarKey

  override val askText: String get() = defaultBranding.askText

  override val askDescription: String get() = defaultBranding.askDescription

  override val agentsToolsDeprecationMessage: AgentsToolsDeprecationsMessage?
    get() = defaultBranding.agentsToolsDeprecationMessage

  override val editorMenuText: String get() = defaultBranding.editorMenuText

  override val editorMenuIcon: Icon get() = defaultBranding.editorMenuIcon

  override val suggestCommitMessageIcon: Icon get() = defaultBranding.suggestCommitMessageIcon

  override val statusBarMenuText: String get() = defaultBranding.statusBarMenuText

  override val statusBarMenuIconActive: Icon get() = defaultBranding.statusBarMenuIconActive

  override val statusBarMenuIconIgnored: Icon get() = defaultBranding.statusBarMenuIconIgnored

  override val statusBarMenuIconOffline: Icon get() = defaultBranding.statusBarMenuIconOffline

  override val statusBarMenuIconInActive: Icon get() = defaultBranding.statusBarMenuIconInActive

  override val settingsMenuText: String get() = defaultBranding.settingsMenuText

  override val quickfixText: String get() = defaultBranding.quickfixText

  override val diffKeepChange: String get() = defaultBranding.diffKeepChange

  override val diffKeepAll: String get() = defaultBranding.diffKeepAll

  override val diffRevertChange: String get() = defaultBranding.diffRevertChange

  override val diffRevertAll: String get() = defaultBranding.diffRevertAll

  override val diffAiChangeReview: String get() = defaultBranding.diffAiChangeReview

  override val diffInEditorKeep: String get() = defaultBranding.diffInEditorKeep

  override val diffInEditorRevert: String get() = defaultBranding.diffInEditorRevert

  override val diffInEditorKeepToolbarDescription: String
    get() = defaultBranding.diffInEditorKeepToolbarDescription

  override val diffInEditorRevertToolbarDescription: String
    get() = defaultBranding.diffInEditorRevertToolbarDescription

  /**
   * Whether defaultName ends up as the result is left to the delegate, and this wrapper adds no
   * logic of its own.
   */
  override fun getModelConfigProviderName(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo?,
    defaultName: String,
  ): String = defaultBranding.getModelConfigProviderName(studioBotFlags, userInfo, defaultName)
}
