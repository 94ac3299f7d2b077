/*
 * Wraps the platform's unified diff viewer so it can be embedded without its toolbar. It accepts
 * only content requests with exactly two sides, and each createComponent call returns a new
 * viewer.
 */
package com.android.studio.ml.bot.ui.compose.components

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.openapi.actionSystem.AnAction

/** The unified (one-column) diff of embedded diffs ([PlatformDiff]): the platform's viewer without its toolbar. */
object ToolbarFreeUnifiedDiffTool : FrameDiffTool {
  override val name: String = "Unified viewer"

  /**
   * Requires a ContentDiffRequest with exactly two contents; any other request is refused.
   */
  override fun canShow(context: DiffContext, request: DiffRequest): Boolean = request is ContentDiffRequest && request.contents.size == 2

  override fun createComponent(context: DiffContext, request: DiffRequest): FrameDiffTool.DiffViewer =
    object : UnifiedDiffViewer(context, request) {
      // Returning no actions leaves the viewer's toolbar empty.
      override fun createToolbarActions(): List<AnAction> = emptyList()
    }
}
