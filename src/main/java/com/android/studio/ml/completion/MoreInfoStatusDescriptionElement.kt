package com.android.studio.ml.completion

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnActionEvent

/** A status line that opens [moreInfoUrl] (when there is one) to tell more. */
class MoreInfoStatusDescriptionElement(detailedStatus: String, private val moreInfoUrl: String?) :
  StatusDescriptionElement(detailedStatus) {
  override fun actionPerformed(e: AnActionEvent) {
    moreInfoUrl?.let(BrowserUtil::browse)
  }
}
