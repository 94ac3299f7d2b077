// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.VisibleAreaListener.
package com.intellij.openapi.editor.event

fun interface VisibleAreaListener : java.util.EventListener {
  fun visibleAreaChanged(e: VisibleAreaEvent)
}

/** Stand-in for com.intellij.openapi.editor.event.VisibleAreaEvent. */
class VisibleAreaEvent(val editor: com.intellij.openapi.editor.Editor, val oldRectangle: java.awt.Rectangle?, val newRectangle: java.awt.Rectangle)
