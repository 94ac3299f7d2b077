// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.HighlightInfo: one
// problem found in a file.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity

data class HighlightInfo(val severity: HighlightSeverity, val startOffset: Int, val endOffset: Int, val description: String)
