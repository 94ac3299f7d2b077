/*
 * Opens a transform result as a diff session, first scheduling the editor's floating code toolbar
 * to hide.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.TransformResult
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.ui.codeFloatingToolbar.CodeFloatingToolbar

internal fun showIntegrateSession(
  editor: Editor,
  botDiffLauncher: BotDiffLauncher,
  project: Project,
  transformResult: TransformResult,
) {
  // If this editor has no floating toolbar, hiding is skipped but the session still opens.
  CodeFloatingToolbar.getToolbar(editor)?.scheduleHide()
  botDiffLauncher.showTransformSession(project, transformResult)
}
