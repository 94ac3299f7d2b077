/*
 * Opens one fixed URL in the system browser; subclasses reuse it with their own menu text.
 */
package com.android.studio.ml.action

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Opens the page [url] in the browser. */
open class OpenDocumentationAction(val url: String, text: String = "Open Documentation") : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) = BrowserUtil.browse(url)
}
