package com.google.studiobot.ui.trajectory

/** Whether a conversation's title is being edited in the recent list, and what editing does. */
data class TitleEditState(
  val isEditing: Boolean,
  val isEditable: Boolean,
  val onStartEdit: () -> Unit,
  val onCancelEdit: () -> Unit,
  val onRename: (newTitle: String) -> Unit,
)
