// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder:
// collects what highlight visitors find in a file.
package com.intellij.codeInsight.daemon.impl.analysis

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.psi.PsiFile

class HighlightInfoHolder(val contextFile: PsiFile) {
  private val infos = ArrayList<HighlightInfo>()

  fun add(info: HighlightInfo?): Boolean = info != null && infos.add(info)

  fun size(): Int = infos.size

  fun get(i: Int): HighlightInfo = infos[i]
}
