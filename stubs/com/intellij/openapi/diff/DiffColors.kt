// Stand-in for the IntelliJ Platform's com.intellij.openapi.diff.DiffColors: the color keys of diffs.
package com.intellij.openapi.diff

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

/**
 * Fixed background colors stand in for the colors that the platform's color schemes give these
 * keys.
 */
object DiffColors {
  @JvmField val DIFF_INSERTED: TextAttributesKey =
    TextAttributesKey.createTextAttributesKey("DIFF_INSERTED", TextAttributes(backgroundColor = Color(0xBEE6BE)))
  @JvmField val DIFF_DELETED: TextAttributesKey =
    TextAttributesKey.createTextAttributesKey("DIFF_DELETED", TextAttributes(backgroundColor = Color(0xD6D6D6)))
  @JvmField val DIFF_MODIFIED: TextAttributesKey =
    TextAttributesKey.createTextAttributesKey("DIFF_MODIFIED", TextAttributes(backgroundColor = Color(0xBCCFF9)))
  @JvmField val DIFF_CONFLICT: TextAttributesKey =
    TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT", TextAttributes(backgroundColor = Color(0xFFC8BD)))
}
