// Stand-in for the IntelliJ Platform's com.intellij.ui.GotItTooltip: a one-time hint balloon with a header, a text
// and a "Got It" button; each id is shown once per installation (remembered in PropertiesComponent).
package com.intellij.ui

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.PositionTracker
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Point
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class GotItTooltip(val id: String, private val textSupplier: () -> String) : Disposable {
  constructor(id: String, text: String) : this(id, { text })

  var header: String = ""
    private set
  private var icon: Icon? = null
  private var position: Balloon.Position = Balloon.Position.below
  private var balloon: Balloon? = null

  val text: String get() = textSupplier()

  fun withHeader(header: String): GotItTooltip = apply { this.header = header }

  fun withIcon(icon: Icon?): GotItTooltip = apply { this.icon = icon }

  fun withPosition(position: Balloon.Position): GotItTooltip = apply { this.position = position }

  /** Whether this id may still be shown (it was not shown before). */
  fun canShow(): Boolean = !PropertiesComponent.getInstance().isValueSet(key(id))

  /** Shows the tooltip at the point [pointProvider] gives on [component], unless its id was shown before. */
  fun show(component: Component, pointProvider: (Component, Balloon) -> Point) {
    if (!canShow()) {
      Disposer.dispose(this)
      return
    }
    PropertiesComponent.getInstance().setValue(key(id), true)
    shownTooltips += this
    val content = JPanel(BorderLayout(4, 4)).apply {
      add(JLabel("<html><b>$header</b></html>", icon, JLabel.LEFT), BorderLayout.NORTH)
      add(JLabel("<html>$text</html>"), BorderLayout.CENTER)
      add(JButton("Got It").apply { addActionListener { Disposer.dispose(this@GotItTooltip) } }, BorderLayout.SOUTH)
    }
    val made = JBPopupFactory.getInstance().createBalloonBuilder(content).createBalloon()
    balloon = made
    made.show(object : PositionTracker<Balloon>(component) {
      override fun recalculateLocation(target: Balloon) = RelativePoint(component, pointProvider(component, target))
    }, position)
  }

  override fun dispose() {
    balloon?.dispose()
    balloon = null
  }

  companion object {
    val TOP_MIDDLE: (Component, Balloon) -> Point = { c, _ -> Point(c.width / 2, 0) }
    val BOTTOM_MIDDLE: (Component, Balloon) -> Point = { c, _ -> Point(c.width / 2, c.height) }

    /** The tooltips shown in this session, oldest first. */
    val shownTooltips: MutableList<GotItTooltip> = CopyOnWriteArrayList()

    private fun key(id: String) = "got.it.tooltip.$id"
  }
}
