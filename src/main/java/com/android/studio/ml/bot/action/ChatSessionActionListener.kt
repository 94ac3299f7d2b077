/*
 * Holds a suspend chat-session action handler that does nothing.
 */
package com.android.studio.ml.bot.action

internal val ChatSessionActionListener: suspend (ChatSessionAction) -> Unit = {}
