/*
 * Supplies every user-facing string and icon of one product branding from a name and a colour.
 * Most strings put productName into fixed English text. Texts that depend on the mode give one
 * variant for ResponseMode.Agent and another for every other mode. All icons are drawn RoundIcon
 * circles. Tier, quota, announcement and empty-state parts show nothing: they return null or
 * compose nothing.
 */
package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.ide.BrowserUtil
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** A branding under [productName], with plain round icons of [color]. */
class BrandingProvider(override val productName: String, private val color: Color) : ProductBrandingProvider {
  /**
   * One instance is shared by the tool window, the editor menu, commit-message suggestions and the
   * active status-bar entry.
   */
  private val icon: Icon = RoundIcon(color)

  override val agentModePreviewBanner = "Agent mode is a preview feature."
  override val isPreview = false
  override val toolWindowTitle = productName
  override val toolWindowIcon = icon

  override fun greetingSecondLine(responseMode: ResponseMode) =
    if (responseMode == ResponseMode.Agent) "What should I work on?" else "How can I help?"

  override val chatWelcomeMessage = "Ask $productName a question about your code."
  override val chatWelcomeInformation: ChatWelcomeInformation? = null
  /**
   * Links in the tip text open in the system browser through BrowserUtil.
   */
  override val tipsCardInformation: TipsCardInformation? =
    TipsCardInformation(
      "Type `/` for the chat's commands, such as `/clear` for a new chat. Select code in the editor and ask " +
        "$productName about it from the editor's menu.",
      onUrlClick = { BrowserUtil.browse(it) },
    )
  override val announcementCardInformation: AnnouncementCardInformation? = null

  /**
   * Agent mode offers one sample query and every other mode offers two.
   */
  override fun sampleQueries(responseMode: ResponseMode) =
    if (responseMode == ResponseMode.Agent) listOf("Add a unit test for the open file")
    else listOf("Explain the open file", "How do I read a file line by line?")

  /**
   * The @ hint appears only when context can be attached, e.g. productName "Gemini" gives "Ask
   * Gemini, @ to add context".
   */
  override fun queryBoxHint(contextAttachmentEnabled: Boolean) =
    if (contextAttachmentEnabled) "Ask $productName, @ to add context" else "Ask $productName"

  override fun defaultRunningQueryStateMessage() = "$productName is thinking…"

  override val documentationUrl = ""
  override val releaseNotesUrl = ""
  override val completionStatusProductPrefix = productName
  override val experimentalNoticeHtml = "$productName can make mistakes; check its answers."
  /**
   * The notice has no HTML markup, so the same text serves as Markdown.
   */
  override val experimentalNoticeMarkdown = experimentalNoticeHtml
  override val signInText = "Sign in to use $productName"

  /**
   * Draws nothing, and the bottom banner below returns null, so no tier is shown anywhere.
   */
  @Composable
  override fun TierBadgeUi(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo, supportsTierChip: Boolean, modifier: Modifier) {}

  override fun bottomTimelineTierBannerText(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo, supportsTierChip: Boolean): String? = null

  @Composable override fun UserQuotaIndicatorUi(modifier: Modifier) {}

  override fun emptyStateMessage(userInfo: GeminiUserInfo?): EmptyStateMessage? = null

  override val releaseChannel: String? = null
  override val responseStoppedText = "Response stopped"
  override val botAvatarKey = IntelliJIconKey("icons/botAvatar.svg", BrandingProvider::class.java)
  override val askText = "Ask $productName"
  override val askDescription = "Ask $productName about the selected code"
  override val agentsToolsDeprecationMessage: AgentsToolsDeprecationsMessage? = null
  override val editorMenuText = productName
  override val editorMenuIcon = icon
  override val suggestCommitMessageIcon = icon
  override val statusBarMenuText = productName
  override val statusBarMenuIconActive = icon
  /**
   * The other status-bar states use fixed colours, whatever the branding colour is.
   */
  override val statusBarMenuIconIgnored: Icon = RoundIcon(Color.GRAY)
  override val statusBarMenuIconOffline: Icon = RoundIcon(Color.RED)
  override val statusBarMenuIconInActive: Icon = RoundIcon(Color.LIGHT_GRAY)
  override val settingsMenuText = "Settings"
  override val quickfixText = "Ask $productName"
  override val diffKeepChange = "Keep"
  override val diffKeepAll = "Keep All"
  override val diffRevertChange = "Revert"
  override val diffRevertAll = "Revert All"
  override val diffAiChangeReview = "Review changes by $productName"
  override val diffInEditorKeep = "Keep"
  override val diffInEditorRevert = "Revert"
  override val diffInEditorKeepToolbarDescription = "Keep this change"
  override val diffInEditorRevertToolbarDescription = "Revert this change"

  /**
   * Uses the signed-in user's tier name; falls back to defaultName when userInfo?.tierName is
   * null.
   */
  override fun getModelConfigProviderName(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo?, defaultName: String) =
    userInfo?.tierName ?: defaultName

  /**
   * A plain filled circle in one colour; it keeps no other state, so one instance can be painted
   * in many places.
   */
  private class RoundIcon(private val color: Color) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = color
      // A 14-px circle inset by 1 px leaves a 1-px margin on each side of the 16-px box (1 + 14 +
      // 1 = 16).
      g.fillOval(x + 1, y + 1, 14, 14)
    }

    /**
     * Must stay in step with the inset and diameter used in paintIcon.
     */
    override fun getIconWidth() = 16

    override fun getIconHeight() = 16
  }
}
