// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Inlay (with InlayProperties,
// ComponentInlayAlignment and addComponentInlay): a component shown between the lines of an editor. The
// stand-in editor lays the component over its text, below (or above) the inlay's line.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface Inlay<T> : Disposable {
  val editor: Editor
  val offset: Int
  val renderer: T
  val isValid: Boolean

  fun update() {}
}

class InlayProperties {
  var isShownAbove: Boolean = false
    private set
  var priority: Int = 0
    private set

  fun showAbove(value: Boolean): InlayProperties = apply { isShownAbove = value }

  fun priority(value: Int): InlayProperties = apply { priority = value }

  var isShownWhenFolded: Boolean = false
    private set

  fun showWhenFolded(value: Boolean): InlayProperties = apply { isShownWhenFolded = value }
}

enum class ComponentInlayAlignment {
  STRETCH_TO_CONTENT_WIDTH,
  FIT_CONTENT_WIDTH,
  FIT_VIEWPORT_WIDTH,
  FIT_VIEWPORT_X_SPAN,
  INLINE_COMPONENT,
}

/** Adds [component] to [this] editor at [offset]; null when the offset is outside the document. */
fun <T : JComponent> Editor.addComponentInlay(
  offset: Int,
  inlayProperties: InlayProperties,
  component: T,
  alignment: ComponentInlayAlignment?,
): Inlay<T>? {
  if (offset < 0 || offset > document.textLength) return null
  val editor = this
  val host = contentComponent
  fun onEdt(block: () -> Unit) = if (javax.swing.SwingUtilities.isEventDispatchThread()) block() else javax.swing.SwingUtilities.invokeLater(block)
  fun layOut() {
    val y = offsetToXY(offset).y + if (inlayProperties.isShownAbove) 0 else lineHeight
    val size = component.preferredSize
    val width = if (alignment == ComponentInlayAlignment.FIT_CONTENT_WIDTH) size.width else maxOf(size.width, host.width)
    component.setBounds(0, y, width, size.height)
    host.revalidate()
    host.repaint()
  }
  onEdt {
    host.add(component)
    layOut()
  }
  return object : Inlay<T> {
    private var disposed = false
    override val editor: Editor get() = editor
    override val offset: Int = offset
    override val renderer: T get() = component
    override val isValid: Boolean get() = !disposed

    override fun update() = onEdt { if (!disposed) layOut() }

    override fun dispose() {
      disposed = true
      onEdt {
        host.remove(component)
        host.repaint()
      }
    }
  }
}
