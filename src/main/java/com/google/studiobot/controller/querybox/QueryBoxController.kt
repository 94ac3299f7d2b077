package com.google.studiobot.controller.querybox

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.ui.querybox.CompletionPopupEvent
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.google.studiobot.ui.querybox.QueryBoxState
import com.google.studiobot.ui.querybox.QueryBoxStateSnapshot
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.datatransfer.Transferable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext

interface QueryBoxController {

    val queryBoxState: QueryBoxState

    val completionPopupController: CompletionPopupController

    /**
     * Replaces the whole query text, whereas insertQuery takes text to insert into the existing
     * query.
     */
    @RequiresEdt
    fun setQuery(text: String)

    @RequiresEdt
    fun insertQuery(text: String)

    @RequiresEdt
    fun setInlineReferences(references: List<QueryBoxState.InlineReference>)

    @RequiresEdt
    fun setSelection(selection: TextRange)

    @RequiresEdt
    fun onCompletionAccepted(textLayoutResult: TextLayoutResult)

    @RequiresEdt
    fun resetTextField()

    /** Restores the state of the QueryBox from a snapshot. */
    @RequiresEdt
    fun restoreSnapshot(snapshot: QueryBoxStateSnapshot)

    fun resetCompletionState()

    fun addReference(reference: QueryReference)

    fun addImageAttachment(attachment: ImageAttachment)

    fun removeImageAttachment(id: String)

    /**
     * Returns a Boolean so the caller can tell whether the transferable was handled.
     */
    @RequiresEdt
    fun handleTransferable(transferable: Transferable): Boolean

    @RequiresEdt
    fun removeInlineReference(reference: QueryBoxState.InlineReference)

    @RequiresEdt
    fun handleQueryBoxEvent(event: QueryBoxEvent)

    @RequiresEdt
    fun handleCompletionPopupEvent(event: CompletionPopupEvent)

    companion object {
        /**
         * Creates and configures a new [QueryBoxController] instance.
         *
         * @param project The IntelliJ [Project] context.
         * @param scope The [CoroutineScope] for managing asynchronous operations within the
         *   controller.
         * @param activeConversationId A [Flow] emitting the current active conversation ID.
         * @param activeTrajectory An optional [StateFlow] emitting the currently active
         *   [Trajectory].
         * @param edtDispatcher Coroutine context for UI-bound tasks.
         * @param defaultDispatcher Coroutine dispatcher for background or computational tasks.
         * @return A new instance of [QueryBoxController].
         */
        fun create(
            project: Project,
            scope: CoroutineScope,
            activeConversationId: Flow<String?>,
            activeTrajectory: StateFlow<Trajectory?>? = null,
            edtDispatcher: CoroutineContext,
            defaultDispatcher: CoroutineDispatcher,
        ): QueryBoxController {
            // Callers only ever see the interface; the arguments are passed through unchanged,
            // including a null activeTrajectory when none is given.
            return QueryBoxControllerImpl(
                project = project,
                scope = scope,
                activeConversationId = activeConversationId.filterNotNull(),
                activeTrajectory = activeTrajectory,
                edtDispatcher = edtDispatcher,
                defaultDispatcher = defaultDispatcher,
            )
        }
    }
}
