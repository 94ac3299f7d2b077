/*
 * Maps a tool call's response status to the coarser status recorded in usage statistics. Several
 * outcomes fall into one bucket each, and any status not named here counts as an error.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ChatBotEvent.ToolCallResponse.ToolCallResponseStatus
import com.android.tools.idea.studiobot.Content

/** How a tool call's answer counts in usage statistics. */
fun Content.FunctionCallResponse.Status.toToolCallResponseStatus(): ToolCallResponseStatus =
  when (this) {
    // A plain OK and a successful build both count as success.
    Content.FunctionCallResponse.Status.OK,
    Content.FunctionCallResponse.Status.BUILD_FINISHED_SUCCESSFULLY -> ToolCallResponseStatus.SUCCESS
    Content.FunctionCallResponse.Status.ERR_USER_REJECTED_PROPOSAL -> ToolCallResponseStatus.REJECTED_BY_USER
    // Files withheld by either exclusion rule count as blocked, not as errors.
    Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
    Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_GIT_IGNORE -> ToolCallResponseStatus.BLOCKED
    // Calls whose form or arguments could not be used are counted apart from other failures.
    Content.FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL,
    Content.FunctionCallResponse.Status.INVALID_ARGUMENTS -> ToolCallResponseStatus.INVALID_CALL
    else -> ToolCallResponseStatus.ERROR_OCCURRED
  }
