/*
 * Lists every action the trajectory UI can report as one sealed type, so its controller can
 * dispatch on it with an exhaustive when. Sub-panels (tier badge, model picker, banners,
 * permissions, completion popup, query box) keep their own event types and reach the controller
 * wrapped in one case each.
 */
package com.google.studiobot.ui

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.ui.querybox.CompletionPopupEvent
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.google.studiobot.ui.querybox.QueryReference

/** What the user does in the trajectory UI, handed to its controller. */
sealed interface TrajectoryEvent {
  /** Submits [query], or the query box's text when null. */
  data class SubmitQuery(val query: String? = null) : TrajectoryEvent

  /**
   * Events with no data are data objects: one instance each, equal only to themselves.
   */
  data object StopGeneration : TrajectoryEvent

  data object CreateNewConversation : TrajectoryEvent

  data object CreateNewConversationInNewTab : TrajectoryEvent

  data class SelectConversation(val conversationId: String) : TrajectoryEvent

  /**
   * This and OpenInNewTabFromToolWindow carry the same id and differ only by type, so a handler
   * can tell which place asked.
   */
  data class OpenInNewTab(val conversationId: String) : TrajectoryEvent

  data class OpenInNewTabFromToolWindow(val conversationId: String) : TrajectoryEvent

  data class OpenUrl(val url: String) : TrajectoryEvent

  data class DeleteConversation(val conversationId: String) : TrajectoryEvent

  /**
   * newTitle is carried exactly as typed; no trimming or empty check happens here.
   */
  data class RenameConversation(val conversationId: String, val newTitle: String) : TrajectoryEvent

  data object Compress : TrajectoryEvent

  data class EditQuery(val query: String) : TrajectoryEvent

  data class ConversationPresented(val conversationId: String) : TrajectoryEvent

  data object RetryConversationLoad : TrajectoryEvent

  data class TierBadge(val event: TierBadgeEvent) : TrajectoryEvent

  data class ModelPicker(val event: ModelPickerEvent) : TrajectoryEvent

  data class Banner(val event: BannerEvent) : TrajectoryEvent

  data class OpenImagePreview(val blob: Blob) : TrajectoryEvent

  data class PermissionsApproval(val event: PermissionsApprovalEvent) : TrajectoryEvent

  data class NavigateToReference(val reference: QueryReference) : TrajectoryEvent

  data class CompletionPopup(val event: CompletionPopupEvent) : TrajectoryEvent

  data class QueryBox(val event: QueryBoxEvent) : TrajectoryEvent

  data class CopyCode(val code: String) : TrajectoryEvent

  data object ContextSharingApproved : TrajectoryEvent

  data object CancelOnboarding : TrajectoryEvent

  /**
   * Same fields as ModelPickerEvent.TriggerSetup: a provider id and an action id that may be null.
   */
  data class OnboardingAction(val providerId: String, val actionId: String?) : TrajectoryEvent
}
