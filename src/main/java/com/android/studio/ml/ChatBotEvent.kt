package com.android.studio.ml

/** Something the user did in the chat that a model provider may report. */
sealed interface ChatBotEvent
