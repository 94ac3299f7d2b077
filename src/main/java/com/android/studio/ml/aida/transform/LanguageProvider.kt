/*
 * Wraps an editor as a function that returns its language MIME type, looked up again on each call.
 */
package com.android.studio.ml.aida.transform

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.intellij.openapi.editor.Editor

internal class LanguageProvider(private val editor: Editor) : () -> MimeType? {
  override fun invoke(): MimeType? = getLanguage(editor)
}
