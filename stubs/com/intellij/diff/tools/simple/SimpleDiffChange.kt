// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.simple.SimpleDiffChange: one changed
// run of lines in the side-by-side viewer.
package com.intellij.diff.tools.simple

import com.intellij.diff.fragments.LineFragment

class SimpleDiffChange(val fragment: LineFragment) {
  /** False once the change was moved to the other side (until the viewer compares again). */
  var isValid: Boolean = true
    internal set

  /** Whether the change is excluded from bulk operations (none are, here). */
  val isSkipped: Boolean get() = false
}
