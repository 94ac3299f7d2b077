/*
 * Merges every provider's banner flow into one list in provider order, then removes the ids the
 * user dismissed. While merging, each banner id is mapped to the provider that emitted it, so
 * events can be routed back. handleEvent records dismissals and routes action clicks: action ids
 * starting with "http" open as URLs, and others go to the owning provider.
 */
package com.google.studiobot.controller

import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.BannerEvent
import com.google.studiobot.ui.BannerUiState
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/** The banners of the [TimelineBannerProvider]s, less those the user dismissed. */
class TimelineBannerController(
  private val project: Project,
  scope: CoroutineScope,
  @Suppress("unused") private val markdownUiStateMapper: MarkdownUiStateMapper,
  private val openUrl: (String) -> Unit,
  private val providers: List<TimelineBannerProvider>,
  selectedModel: StateFlow<ModelApi?>,
) {
  /**
   * Kept for the controller's lifetime, so a dismissed id stays hidden even if a provider emits it
   * again.
   */
  private val dismissed = MutableStateFlow<Set<String>>(emptySet())
  /**
   * Filled as a side effect of merging and never cleared. If two providers emit the same id, the
   * later provider in the list owns it.
   */
  private val owners = mutableMapOf<String, TimelineBannerProvider>()

  /**
   * With no providers, one empty list stands in for combining zero flows; the result is shared
   * eagerly.
   */
  val banners: StateFlow<List<BannerUiState>> =
    combine(
        if (providers.isEmpty()) flowOf(emptyList())
        else combine(providers.map { p -> p.banners(project, selectedModel) }) { lists ->
          lists.toList().zip(providers).flatMap { (banners, provider) -> banners.onEach { owners[it.id] = provider } }
        },
        dismissed,
      ) { banners, dismissedIds -> banners.filter { it.id !in dismissedIds } }
      .stateIn(scope, SharingStarted.Eagerly, emptyList())

  fun handleEvent(event: BannerEvent) {
    // An event for an id no provider has emitted yet is dropped, a dismissal included.
    val provider = owners[event.bannerId] ?: return
    when (event) {
      is BannerEvent.Dismissed -> dismissed.value += event.bannerId
      is BannerEvent.ActionClicked ->
        if (event.actionId.startsWith("http")) openUrl(event.actionId) else provider.onAction(project, event.bannerId, event.actionId)
    }
  }
}
