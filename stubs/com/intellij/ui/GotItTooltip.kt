// Stand-in for the IntelliJ Platform's com.intellij.ui.GotItTooltip: a one-time hint balloon with a header, a text
// and a "Got It" button; each id is shown once per installation (remembered in PropertiesComponent), until the
// platform's action "ResetGotItTooltips" ([ResetAction], registered by the stand-in's ActionManager) forgets them.
package com.intellij.ui

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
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
  fun canShow(): Boolean = id !in shownIds()

  /** Shows the tooltip at the point [pointProvider] gives on [component], unless its id was shown before. */
  fun show(component: Component, pointProvider: (Component, Balloon) -> Point) {
    if (!canShow()) {
      Disposer.dispose(this)
      return
    }
    PropertiesComponent.getInstance().setValue(SHOWN_IDS, (shownIds() + id).joinToString("\n"))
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

    private const val SHOWN_IDS = "got.it.tooltips.shown"

    private fun shownIds(): List<String> = PropertiesComponent.getInstance().getValue(SHOWN_IDS)?.split('\n').orEmpty()
  }

  /** The platform's "ResetGotItTooltips": every tooltip may be shown again. */
  class ResetAction : AnAction("Reset Got It Tooltips") {
    override fun actionPerformed(e: AnActionEvent) = PropertiesComponent.getInstance().unsetValue(SHOWN_IDS)
  }
}
