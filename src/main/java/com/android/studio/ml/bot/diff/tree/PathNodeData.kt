package com.android.studio.ml.bot.diff.tree

import java.nio.file.Path

/**
 * A node of the transform session's file tree: a folder (no [path]) or a changed file ([path]), with
 * what the user has done with the file so far.
 */
class PathNodeData(
  val name: String,
  val path: Path?,
  val isDeleted: Boolean = false,
  val children: MutableList<PathNodeData> = mutableListOf(),
) {
  enum class InteractionStatus { NOT_VIEWED, VIEWED, ACCEPTED }

  @Volatile var interactionStatus: InteractionStatus = InteractionStatus.NOT_VIEWED

  override fun toString(): String =
    when {
      path == null -> name
      isDeleted -> "$name (deleted)"
      interactionStatus == InteractionStatus.ACCEPTED -> "$name \u2713"
      interactionStatus == InteractionStatus.NOT_VIEWED -> "$name \u2022"
      else -> name
    }
}
