package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.Step
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.encodeToString

private const val METADATA_JSON = "metadata.json"
private const val IMMUTABLE_STEPS_JSONL = "steps.jsonl"
private const val IN_PROGRESS_STEPS_JSON = "in_progress_steps.json"

private const val STEP_LISTS_V1_JSON = "steps.json"

/**
 * Every step is followed by a newline, including the last, so the output keeps one JSON object per
 * line. An empty list yields a lone newline.
 */
internal fun List<PersistableStep>.toJsonl(): String = joinToString("\n", postfix = "\n") {
  TopLevelConversation.json.encodeToString(it)
}

/**
 * Counts the leading steps in a final state, stopping at the first one that is not: [final, final,
 * running, final] gives 2. All final gives size; empty gives 0.
 */
internal fun List<PersistableStep>.getFirstImmutableStepCount(): Int {
  return indexOfFirst { !it.isFinalState() }.let { if (it == -1) size else it }
}

/**
 * Branch order sets precedence. CLOSED beats pending user requests, and pending requests beat
 * RUNNING, so a running conversation with an open request reports WAITING_FOR_USER.
 */
fun computeConversationStatus(
    internalStatus: InternalConversationStatus,
    userRequests: Map<UserRequestKey, UserRequest<*>>,
): ConversationStatus =
  when {
    internalStatus == InternalConversationStatus.CLOSED -> ConversationStatus.CLOSED
    userRequests.isNotEmpty() -> ConversationStatus.WAITING_FOR_USER
    internalStatus == InternalConversationStatus.RUNNING -> ConversationStatus.RUNNING
    else -> ConversationStatus.READY
  }

/**
 * WAITING_FOR_USER comes from pending requests and is not stored, so it maps back to READY.
 */
internal fun ConversationStatus.toInternal(): InternalConversationStatus =
    when (this) {
      ConversationStatus.READY -> InternalConversationStatus.READY
      ConversationStatus.RUNNING -> InternalConversationStatus.RUNNING
      ConversationStatus.WAITING_FOR_USER -> InternalConversationStatus.READY
      ConversationStatus.CLOSED -> InternalConversationStatus.CLOSED
    }

fun ModelId.toPersistedModelId(): PersistedModelId =
    when (this) {
      is ModelId.Default -> PersistedModelId(providerClass)
      is ModelId.Custom -> PersistedModelId(providerClass, providerName, id)
    }

/**
 * A null id always yields Default, even when providerName is set.
 */
fun PersistedModelId.toModelId(): ModelId =
    id?.let { ModelId.Custom(providerClass, providerName = providerName, id = it) }
        ?: ModelId.Default(providerClass)

internal fun ConversationEvent.fromSlashCommand(): ConversationEvent =
    when (this) {
      is ConversationEvent.ModelInteractionFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.ModelRequestFailed -> copy(fromSlashCommand = true)
      is ConversationEvent.ModelRequestStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.ModelResponseReceived -> copy(fromSlashCommand = true)
      is ConversationEvent.SkillLoadingFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.SkillLoadingStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.SlashCommandFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.SlashCommandInvoked -> copy(fromSlashCommand = true)
      is ConversationEvent.SlashCommandStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.StepAdded -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolCallFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolCallRemapped -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolCallStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolCallStatusChanged -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolLoadingFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolLoadingStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.TrajectoryCleared -> copy(fromSlashCommand = true)
      is ConversationEvent.TrajectoryModified -> copy(fromSlashCommand = true)
      is ConversationEvent.TrajectoryUpdaterFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.UserQueryFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.UserQueryStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.ConversationSaved -> copy(fromSlashCommand = true)
    }

/**
 * Atomic move that takes care of unsupporting filesystems.
 *
 * Some filesystems may not support atomic move. In that case we fall back to a non atomic move,
 * which might result in an invalid conversation on crash.
 */
internal fun Path.moveAtomicallyTo(to: Path) {
  // Only AtomicMoveNotSupportedException triggers the fallback; other I/O errors propagate.
  try {
    Files.move(this, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  } catch (e: AtomicMoveNotSupportedException) {
    // Non atomic move as fallback
    Files.move(this, to, StandardCopyOption.REPLACE_EXISTING)
  }
}

/**
 * Returns the list held before the reset and leaves the flow holding an empty list.
 */
internal fun <T> MutableStateFlow<List<T>>.getAndClear(): List<T> {
  val list = this.value
  this.value = emptyList()
  return list
}

/**
 * V1 decides finality from the step status alone, while V2 asks the step itself.
 */
internal val FINAL_STATE_LOGIC_V1: (Step) -> Boolean = { it.status.isFinalState() }

internal val FINAL_STATE_LOGIC_V2: (Step) -> Boolean = { it.isFinalState() }

const val INTERNAL_ERROR_WITH_MESSAGE =
  "An internal error has occurred: %s\nPlease file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)"

const val INTERNAL_ERROR =
  "An internal error has occurred, please file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)"

const val QUERY_CANCELLED_MESSAGE = "AI response has been stopped."
