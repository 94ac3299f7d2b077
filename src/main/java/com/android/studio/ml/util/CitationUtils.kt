package com.android.studio.ml.util

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.util.TextRange

object CitationUtils {
  /** The citations whose cited range overlaps [range]. */
  fun getCitationsForRange(citations: List<Citation>, range: TextRange): List<Citation> =
    citations.filter { it.range.intersects(range) }
}
