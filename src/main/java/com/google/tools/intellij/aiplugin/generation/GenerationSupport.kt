/*
 * Helpers for the generation flow. One fetches a transform from whichever model provider is
 * active; the other shows a message with link buttons in a balloon under the caret.
 */
package com.google.tools.intellij.aiplugin.generation

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.google.tools.intellij.aiplugin.EmptySuggestionException
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.PositionTracker
import java.awt.Point
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/** The active provider's transform of [req], for a diff view; an empty result is an error. */
internal suspend fun transformForDiff(req: TransformRequest.CustomTransform, project: Project): TransformResult {
  // getOrThrow rethrows the provider's failure to the caller.
  val result = ModelProvider.activeModelProvider().transformService.transform(req, project).getOrThrow()
  // A successful transform that changes no file becomes EmptySuggestionException, so callers treat
  // it as a failure instead of opening an empty diff.
  if (result.modifiedFiles.isEmpty()) throw EmptySuggestionException()
  return result
}

/** Shows [message] (and [links], text to URL) in a balloon at [editor]'s caret. */
internal fun createAndShowBalloonWithLinksAtEditorPosition(editor: Editor, message: String, links: Map<String, String>?) {
  val content = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
  content.add(JLabel(message))
  // Each link becomes a button that opens its URL in the browser; with null or empty links the
  // balloon shows only the label.
  links?.forEach { (text, url) -> content.add(JButton(text).apply { addActionListener { BrowserUtil.browse(url) } }) }
  val balloon = JBPopupFactory.getInstance().createBalloonBuilder(content).setHideOnClickOutside(true).createBalloon()
  // The point is computed once, one line height below the top of the caret's line, so the balloon
  // sits under that line; recalculateLocation returns this same point each time.
  val point = editor.offsetToXY(editor.caretModel.offset).let { Point(it.x, it.y + editor.lineHeight) }
  balloon.show(
    object : PositionTracker<Balloon>(editor.contentComponent) {
      override fun recalculateLocation(balloon: Balloon): RelativePoint = RelativePoint(editor.contentComponent, point)
    },
    Balloon.Position.below,
  )
}
