// Stand-in for the IntelliJ Platform's com.intellij.openapi.diff.DiffBundle: the diff texts (the called keys).
package com.intellij.openapi.diff

object DiffBundle {
  private val texts = mapOf(
    "combined.side.by.side.viewer" to "Side-by-side viewer",
    "combined.unified.viewer" to "Unified viewer",
  )

  @JvmStatic fun message(key: String, vararg params: Any): String = texts[key] ?: key
}
