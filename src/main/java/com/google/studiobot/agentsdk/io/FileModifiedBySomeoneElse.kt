package com.google.studiobot.agentsdk.io

import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus

/** The answer to an edit refused because the file changed since the agent last read or wrote it. */
fun Response.Companion.fileModifiedBySomeoneElse(path: String): Response =
  Response.error(
    "The file $path was modified by someone else since you last read it. Read it again before editing it.",
    ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
  )
