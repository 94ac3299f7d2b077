// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowAnchor.
package com.intellij.openapi.wm

class ToolWindowAnchor private constructor(private val id: String) {
  override fun toString() = id

  companion object {
    @JvmField val LEFT = ToolWindowAnchor("left")
    @JvmField val RIGHT = ToolWindowAnchor("right")
    @JvmField val BOTTOM = ToolWindowAnchor("bottom")
    @JvmField val TOP = ToolWindowAnchor("top")

    /**
     * Unknown text gives RIGHT here, while the platform throws.
     */
    @JvmStatic fun fromText(text: String): ToolWindowAnchor = listOf(LEFT, RIGHT, BOTTOM, TOP).firstOrNull { it.id == text } ?: RIGHT
  }
}
