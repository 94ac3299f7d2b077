package com.google.studiobot.controller

import com.google.studiobot.ui.TimelineUiState
import com.google.studiobot.ui.TopBarUiState

/** The top bar and timeline of the selected conversation. */
data class ConversationUiState(val topBar: TopBarUiState, val timeline: TimelineUiState)
