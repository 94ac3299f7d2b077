// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.HighlightInfo: one
// problem found in a file.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity

data class HighlightInfo(
  val severity: HighlightSeverity,
  val startOffset: Int,
  val endOffset: Int,
  val description: String,
  val type: HighlightInfoType = HighlightInfoType.INFORMATION,
  val forcedTextAttributesKey: com.intellij.openapi.editor.colors.TextAttributesKey? = null,
)

/** Stand-in for com.intellij.codeInsight.daemon.impl.HighlightInfoType: a kind of highlight and its colour key. */
class HighlightInfoType(val attributesKey: com.intellij.openapi.editor.colors.TextAttributesKey) {
  companion object {
    @JvmField val INFORMATION: HighlightInfoType = HighlightInfoType(com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey("INFORMATION_ATTRIBUTES"))
  }
}
