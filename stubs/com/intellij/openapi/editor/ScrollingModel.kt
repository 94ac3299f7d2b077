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
}
