package com.google.studiobot.ui.trajectory

/** Editing of a sent query: whether it is being edited, and what finishing or cancelling does. */
data class MessageEditingState(
  val isEditing: Boolean,
  val onEditDone: (newQuery: String) -> Unit,
  val onCancelEdit: () -> Unit,
)
