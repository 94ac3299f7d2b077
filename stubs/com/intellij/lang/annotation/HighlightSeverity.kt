// Stand-in for the IntelliJ Platform's com.intellij.lang.annotation.HighlightSeverity.
package com.intellij.lang.annotation

/**
 * The constructor is private here, so no custom severity can be made, while the platform's
 * constructor is public.
 */
class HighlightSeverity private constructor(val name: String, val myVal: Int) : Comparable<HighlightSeverity> {
  override fun compareTo(other: HighlightSeverity): Int = myVal.compareTo(other.myVal)

  override fun toString() = name

  companion object {
    @JvmField val INFORMATION = HighlightSeverity("INFORMATION", 10)
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK WARNING", 200)
    @JvmField val WARNING = HighlightSeverity("WARNING", 300)
    @JvmField val ERROR = HighlightSeverity("ERROR", 400)
  }
}
