package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.intellij.diff.DiffContext
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project

private val MAX_HEIGHT = 600.dp
internal val HEIGHT_ROUNDING_BUFFER = 2.dp
internal val MIN_HEIGHT_LIMIT = 48.dp
val DEFAULT_FALLBACK_HEIGHT = 400.dp
const val ESTIMATED_LINE_PLACEHOLDERS_COUNT = 2
const val DEFAULT_LINE_HEIGHT_MULTIPLIER = 1.2
const val FIXED_CONTAINER_PADDING_PX = 32

private const val ESTIMATED_TEXT_LINE_HEIGHT_PX = 20

/**
 * CompositionLocal holding the active disposable for the session. Defaults to null.
 */
internal val LocalSessionDisposable = staticCompositionLocalOf<Disposable?> { null }

/**
 * Rebuilt only when project changes. Other recompositions reuse the same instance.
 */
@Composable
private fun rememberDiffContext(project: Project) =
  remember(project) {
    // Focus queries always return true and focus requests are ignored, so anything consulting this
    // context treats it as focused whatever the real window state.
    object : DiffContext() {
      override fun getProject(): Project = project

      override fun isWindowFocused(): Boolean = true

      override fun isFocusedInWindow(): Boolean = true

      override fun requestFocusInWindow() {}
    }
  }

/**
 * Creates a diff request depending on whether full file contents or just a small chunk is
 * available for the given [fileName].
 */
internal fun createDiffRequest(
  project: Project,
  fileName: String,
  fileChange: FileChange?,
  targetChunk: DiffChunk?,
  beforeTitle: String? = null,
  afterTitle: String? = null,
): SimpleDiffRequest? {
  val before = fileChange?.diffInfo?.before
  val after = fileChange?.diffInfo?.after

  return when {
    // Full file contents take priority over the chunk. A chunk diff is built only when before or
    // after is missing, and null is returned when neither is available.
    before != null && after != null ->
      createFullFileDiffRequest(
        project,
        before,
        after,
        fileName,
        "Change Review Diff: $fileName",
        beforeTitle,
        afterTitle,
      )
    targetChunk != null ->
      createFakeFileDiffRequest(
        project = project,
        chunk = targetChunk,
        fileName = fileName,
        title = "Change Review Diff (Chunk): $fileName",
        originalTitle = beforeTitle,
        suggestedTitle = afterTitle,
      )
    else -> null
  }
}

/**
 * Creates a key for diff caching and state persistence. It includes the chunk bounds of
 * [targetChunk] (or -1 when there is no chunk) together with [contentsHash].
 */
internal fun createDiffKey(
  filePath: String,
  targetChunk: DiffChunk?,
  isSplitView: Boolean,
  themeName: String,
  contentsHash: Int,
): DiffKey {
  // Split view, theme and contents hash are part of the key, so changing any of them produces a
  // distinct key.
  return DiffKey(
    filePath = filePath,
    chunkOldStart = targetChunk?.oldStart ?: -1,
    chunkNewStart = targetChunk?.newStart ?: -1,
    isSplitView = isSplitView,
    themeName = themeName,
    contentsHash = contentsHash,
  )
}
