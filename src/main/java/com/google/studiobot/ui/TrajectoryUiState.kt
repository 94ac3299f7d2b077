package com.google.studiobot.ui

import com.google.studiobot.ui.querybox.QueryBoxState

/** The screen the trajectory tool window shows. */
sealed interface TrajectoryUiState {
  /** Whether the query box and suggestions take input. */
  val isEnabled: Boolean
    get() = true

  data object Initializing : TrajectoryUiState

  data class Onboarding(val onboardingUiState: OnboardingUiState) : TrajectoryUiState

  data object ContextApproval : TrajectoryUiState

  data object ConversationStoreLocked : TrajectoryUiState

  data class Timeline(
    val topBarState: TopBarUiState = TopBarUiState(),
    val timelineState: TimelineUiState = TimelineUiState(),
    val queryBoxState: QueryBoxState = QueryBoxState(),
    val modelPickerState: ModelPickerUiState = ModelPickerUiState(),
    val contextUsageState: ContextUsageUiState = ContextUsageUiState(),
    val tierBadgeUiState: TierBadgeUiState = TierBadgeUiState(),
    val banners: List<BannerUiState> = emptyList(),
    override val isEnabled: Boolean = true,
  ) : TrajectoryUiState
}

/** The onboarding of the model provider that needs it. */
sealed interface OnboardingUiState {
  data class StudioModels(val providerId: String, val screen: Screen = Screen.Login) : OnboardingUiState {
    enum class Screen { Login, ProductVariantSelection, GcpProjectSelection }

    /** The onboarding steps a provider can ask for, by action id. */
    enum class Action(val id: String) {
      LOGIN("login"),
      SELECT_PRODUCT_VARIANT("select_product_variant"),
      SELECT_GCP_PROJECT("select_gcp_project"),
    }
  }
}

/** A banner above the query box: its text and the actions it offers. */
data class BannerUiState(
  val id: String,
  val markdown: MarkdownUiState?,
  val actions: List<BannerAction> = emptyList(),
  val isDismissible: Boolean = false,
) {
  data class BannerAction(val id: String, val label: String)
}

/** What a user does on a banner. */
sealed interface BannerEvent {
  val bannerId: String

  data class ActionClicked(override val bannerId: String, val actionId: String) : BannerEvent

  data class Dismissed(override val bannerId: String) : BannerEvent
}

/** The top bar and its recent-conversations menu. */
data class TopBarUiState(
  val title: String? = null,
  val conversations: List<ConversationListItemUiState> = emptyList(),
  val newConversationShortcut: String? = null,
  val cycleConversationsShortcut: String? = null,
  val moveToNextShortcut: String? = null,
  val moveToPreviousShortcut: String? = null,
  val openConversationsInNewTab: Boolean = false,
  val openInNewTabButtonState: OpenInNewTabButtonState = OpenInNewTabButtonState.HIDDEN,
  val initialFirstVisibleItemIndex: Int = 0,
)

data class ConversationListItemUiState(
  val id: String,
  val title: String?,
  val status: com.google.studiobot.agentsdk.conversations.ConversationStatus,
  val isSelected: Boolean,
  val hasUnreadResponse: Boolean = false,
  val isDeletable: Boolean = true,
  val isOpenInNewTabEnabled: Boolean = false,
  val isEditable: Boolean = true,
  val relativeTimeText: String = "",
)

enum class OpenInNewTabButtonState { HIDDEN, ENABLED, DISABLED }

/** How full the model's context window is. */
data class ContextUsageUiState(
  val usedTokens: Long = 0,
  val tokenLimit: Long = 0,
  val tokenUsageText: String = "",
  val usageFraction: Float = 0f,
  val compressionThresholdFraction: Float = 0f,
  val shouldShowAutoCompressDescription: Boolean = false,
  val autoCompressDescriptionText: String = "",
  val detailedUsageText: String = "",
)

/** The user's tier badge; shows nothing without a tier. */
data class TierBadgeUiState(val tierName: String? = null, val tooltipText: String? = null, val upgradeUrl: String? = null)

sealed interface TierBadgeEvent {
  data class OpenUrl(val url: String) : TierBadgeEvent

  data class UpgradeClick(val url: String) : TierBadgeEvent
}
