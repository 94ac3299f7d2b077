// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.fragmented.UnifiedDiffChange: one
// changed run of lines in the one-column viewer.
package com.intellij.diff.tools.fragmented

import com.intellij.diff.fragments.LineFragment

class UnifiedDiffChange(val lineFragment: LineFragment) {
  /** Whether the change is excluded from bulk operations (none are, here). */
  val isSkipped: Boolean get() = false
}
