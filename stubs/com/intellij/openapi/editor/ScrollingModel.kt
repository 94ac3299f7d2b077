// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ScrollingModel.
package com.intellij.openapi.editor

import java.awt.Rectangle

interface ScrollingModel {
  val visibleArea: Rectangle
  val verticalScrollOffset: Int
  val horizontalScrollOffset: Int

  fun scrollToCaret(scrollType: ScrollType)

  fun scrollTo(pos: LogicalPosition, scrollType: ScrollType)

  fun scrollVertically(scrollOffset: Int)

  fun scrollHorizontally(scrollOffset: Int)

  /** Calls [listener] when the visible area changes, until [parentDisposable] is disposed. */
  fun addVisibleAreaListener(listener: com.intellij.openapi.editor.event.VisibleAreaListener, parentDisposable: com.intellij.openapi.Disposable) {}
}
