/*
 * Turns the active conversation's planner state into a banner and sends the banner's clicks to the
 * given callbacks. The banner flow follows whichever conversation is active and watches whether
 * its planner has completed. When it has, the flow asks the manager to update that conversation
 * and shows a banner for as long as the manager's plan file flow offers a file. Events carry no
 * conversation, so handleEvent acts on the conversation that is active when the click arrives.
 */
package com.google.studiobot.controller.planning

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.PlannerState
import com.google.studiobot.controller.MarkdownUiStateMapper
import com.google.studiobot.ui.BannerEvent
import com.google.studiobot.ui.BannerUiState
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

/** The planning banner: while the active conversation has an implementation plan, review it, proceed or dismiss. */
interface PlanningBannerController {
  /**
   * Null when there is no active conversation, when its planner has not completed, or when the
   * plan file flow gives null.
   */
  val banner: StateFlow<BannerUiState?>

  fun handleEvent(event: BannerEvent)

  companion object {
    // handleEvent ignores any event whose bannerId differs from this.
    const val BANNER_ID = "planning.implementationPlan"
    // These ids are shared by the banner's buttons and the branches of handleEvent; changing one
    // side alone leaves a button doing nothing.
    const val ACTION_OPEN = "open"
    const val ACTION_PROCEED = "proceed"
    const val ACTION_DISMISS = "dismiss"

    @OptIn(ExperimentalCoroutinesApi::class)
    fun create(
      @Suppress("UNUSED_PARAMETER") project: Project,
      scope: CoroutineScope,
      markdownUiStateMapper: MarkdownUiStateMapper,
      openUrl: (String) -> Unit,
      @Suppress("UNUSED_PARAMETER") flags: () -> StudioBotFlags,
      activeConversation: StateFlow<Conversation?>,
      manager: PlanningModeV2Manager,
      openPlan: (String) -> Unit,
      proceed: (String) -> Unit,
      dismiss: (String) -> Unit,
    ): PlanningBannerController =
      object : PlanningBannerController {
        // On a conversation switch, flatMapLatest drops the old conversation's subscription.
        // distinctUntilChanged makes manager.update run once each time the planner becomes
        // completed, not on every state emission. When the planner leaves that state, the plan
        // file flow is dropped and the banner turns null.
        override val banner: StateFlow<BannerUiState?> =
          activeConversation
            .flatMapLatest { conversation ->
              if (conversation == null) flowOf(null)
              else
                // The plan is offered while the conversation's planner has completed (a /plan turn wrote it), until
                // it is dismissed or another turn starts.
                conversation.state.map { it.plannerState is PlannerState.Completed }.distinctUntilChanged()
                  .onEach { completed -> if (completed) manager.update(conversation.id) }
                  .flatMapLatest { completed -> if (completed) manager.getPlanFileFlow(conversation.id) else flowOf(null) }
                  .map { file ->
                  file?.let {
                    BannerUiState(
                      id = BANNER_ID,
                      markdown = markdownUiStateMapper.map("An implementation plan is ready: **${it.name}**. Review it, comment, then proceed.", openUrl),
                      actions =
                        listOf(
                          BannerUiState.BannerAction(ACTION_OPEN, "Review plan"),
                          BannerUiState.BannerAction(ACTION_PROCEED, "Proceed"),
                          BannerUiState.BannerAction(ACTION_DISMISS, "Dismiss"),
                        ),
                    )
                  }
                }
            }
            .stateIn(scope, SharingStarted.Eagerly, null)

        override fun handleEvent(event: BannerEvent) {
          if (event.bannerId != BANNER_ID) return
          // With no active conversation, the event is dropped.
          val id = activeConversation.value?.id ?: return
          when (event) {
            is BannerEvent.Dismissed -> dismiss(id)
            is BannerEvent.ActionClicked ->
              when (event.actionId) {
                ACTION_OPEN -> openPlan(id)
                ACTION_PROCEED -> proceed(id)
                ACTION_DISMISS -> dismiss(id)
              }
          }
        }
      }
  }
}
