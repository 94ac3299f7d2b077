package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.google.studiobot.ui.querybox.CompletionItem

/** The @-completion popup: the references the lookup providers find for the typed prefix (shared with the V2 query box). */
typealias CompletionPopupController = com.google.studiobot.controller.querybox.CompletionPopupController

/** The completion highlighted in the popup, if any. */
fun CompletionPopupController.getSelectedCompletion(): CompletionItem? = selectedCompletion
