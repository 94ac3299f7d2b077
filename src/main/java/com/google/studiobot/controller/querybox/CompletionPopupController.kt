/*
 * Keeps the @-completion popup's contents in a state flow. Each prefix change cancels the previous
 * lookup, queries every provider on the default dispatcher and publishes at most 20 items. The
 * selection calls only move an index within the current contents. Cancelling and publishing both
 * hold the controller's lock, so a lookup cancelled by a newer prefix or by reset does not
 * overwrite the popup.
 */
package com.google.studiobot.controller.querybox

import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.ui.querybox.CompletionItem
import com.google.studiobot.ui.querybox.CompletionPopupContents
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The @-completion popup: the references the lookup providers find for the typed prefix, and the
 * selected one.
 */
class CompletionPopupController private constructor(
  private val scope: CoroutineScope,
  private val lookupProviders: List<ReferenceLookupProvider>,
  private val project: Project,
  private val activeTrajectoryFlow: StateFlow<Trajectory?>?,
  private val defaultDispatcher: CoroutineDispatcher,
) {
  /**
   * Null until the first lookup publishes and again after reset.
   */
  private val _contents = MutableStateFlow<CompletionPopupContents?>(null)
  val contents: StateFlow<CompletionPopupContents?> = _contents

  val selectedCompletion: CompletionItem?
    get() = _contents.value?.selected

  private var lookupJob: Job? = null

  fun onCompletionPrefixChanged(prefix: String) {
    synchronized(this) { lookupJob?.cancel() }
    lookupJob =
      scope.launch(defaultDispatcher) {
        // The trajectory is read once, when the lookup starts.
        val context = ReferenceLookupProvider.Context(project, activeTrajectoryFlow?.value)
        val items =
          lookupProviders.flatMap { provider ->
            try {
              provider.getReferencesByPrefix(context, prefix, MAX_REFERENCES)
            } catch (e: CancellationException) {
              throw e
            } catch (e: Exception) {
              LOG.warn("Reference lookup failed in ${provider.javaClass.name}", e)
              emptyList()
            }
          }
        synchronized(this@CompletionPopupController) {
          // This check runs under the same lock that reset and the next prefix change cancel
          // under, so a stale job throws here instead of publishing.
          ensureActive()
          // Each provider may return up to 20 items, so earlier providers in the list can crowd
          // out later ones.
          _contents.value = CompletionPopupContents(items.take(MAX_REFERENCES).map { CompletionItem(it) })
        }
      }
  }

  fun onSelectionMovedDown() = moveSelection(1)

  fun onSelectionMovedUp() = moveSelection(-1)

  private fun moveSelection(delta: Int) {
    // The selection wraps around: with 3 items, down from index 2 gives 0 and up from 0 gives
    // (-1).mod(3) = 2. Null or empty contents stay unchanged.
    _contents.update { c -> c?.takeIf { it.items.isNotEmpty() }?.copy(selectedIndex = (c.selectedIndex + delta).mod(c.items.size)) ?: c }
  }

  fun onItemSelected(item: CompletionItem) {
    // An item that is not in the list selects the first one, since indexOf gives -1.
    _contents.update { c -> c?.copy(selectedIndex = c.items.indexOf(item).coerceAtLeast(0)) }
  }

  fun reset() {
    synchronized(this) {
      lookupJob?.cancel()
      _contents.value = null
    }
  }

  companion object {
    private val LOG = Logger.getInstance(CompletionPopupController::class.java)
    private const val MAX_REFERENCES = 20

    fun create(
      scope: CoroutineScope,
      lookupProviders: List<ReferenceLookupProvider>,
      project: Project,
      activeTrajectoryFlow: StateFlow<Trajectory?>?,
      defaultDispatcher: CoroutineDispatcher,
    ): CompletionPopupController = CompletionPopupController(scope, lookupProviders, project, activeTrajectoryFlow, defaultDispatcher)
  }
}
