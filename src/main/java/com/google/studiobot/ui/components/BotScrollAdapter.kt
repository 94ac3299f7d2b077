package com.google.studiobot.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.v2.ScrollbarAdapter

/** The scrollbar's view of the timeline list. */
class BotScrollAdapter(listState: LazyListState) : ScrollbarAdapter by androidx.compose.foundation.ScrollbarAdapter(listState)
