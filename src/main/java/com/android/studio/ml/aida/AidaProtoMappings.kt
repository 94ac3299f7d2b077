/*
 * Extension functions that translate the plug-in's enums into the first-party server's protocol
 * enums. Each uses an exhaustive when without else, so a new enum value will not compile until it
 * is mapped.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.metrics.ActionType
import com.android.tools.idea.studiobot.UseCase
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.DoConversationClientEvent
import com.google.labs.aida.proto.DoConversationRequest

/** The first-party server's names for the plug-in's enums. */
fun ActionType.toEditType(): CompletionRequest.EditType =
  when (this) {
    // With no else branch, this single case covers every ActionType; it maps to the unspecified
    // edit type.
    ActionType.UNKNOWN_ACTION -> CompletionRequest.EditType.EDIT_TYPE_UNSPECIFIED
  }

/**
 * Each use case maps to the conversation request's client feature of the same name.
 */
fun UseCase.toClientFeature(): DoConversationRequest.ClientFeature =
  when (this) {
    UseCase.CHAT -> DoConversationRequest.ClientFeature.CHAT
    UseCase.AGENT_MODE -> DoConversationRequest.ClientFeature.AGENT_MODE
    UseCase.CODE_TRANSFORMATION -> DoConversationRequest.ClientFeature.CODE_TRANSFORMATION
    UseCase.CODE_GENERATION -> DoConversationRequest.ClientFeature.CODE_GENERATION
  }

/**
 * Feedback issue types keep their names in the protocol's user-feedback input.
 */
fun ChatBotEvent.UserFeedback.IssueType.toAidaProto(): DoConversationClientEvent.UserFeedback.UserInput.IssueType =
  when (this) {
    ChatBotEvent.UserFeedback.IssueType.INACCURATE -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.INACCURATE
    ChatBotEvent.UserFeedback.IssueType.NOT_HELPFUL -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.NOT_HELPFUL
    ChatBotEvent.UserFeedback.IssueType.HARMFUL -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.HARMFUL
    ChatBotEvent.UserFeedback.IssueType.OTHER -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.OTHER
  }
