package com.android.tools.idea.studiobot

/** An action offered with a message (an error's "Retry", "Open settings"...): its key, label and what it does. */
data class ActionItem(val key: String, val text: String, val run: () -> Unit)
