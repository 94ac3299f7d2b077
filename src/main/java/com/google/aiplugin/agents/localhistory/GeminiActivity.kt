package com.google.aiplugin.agents.localhistory

import com.intellij.history.ActivityId

/** The Local History activity of the agent's own edits; the history scanner tells them apart by it. */
val DEFAULT_GEMINI_ACTIVITY_ID = ActivityId("com.android.studio.ml.GeminiAction", "AgentEdit")
