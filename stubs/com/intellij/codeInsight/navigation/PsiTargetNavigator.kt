// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.navigation.PsiTargetNavigator: lets the user pick
// one of several PSI targets from a popup list and navigates to it.
package com.intellij.codeInsight.navigation

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.ui.awt.RelativePoint
import java.awt.event.MouseEvent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

class PsiTargetNavigator(private val targets: List<PsiElement>) {
  private var title: String = ""

  fun title(title: String): PsiTargetNavigator = also { this.title = title }

  fun navigate(editor: Editor?, title: String): Boolean = navigate(null as RelativePoint?, title, null) { defaultNavigate(it) }

  fun navigate(event: MouseEvent, title: String, project: Project?): Boolean =
    navigate(RelativePoint(event.component, event.point), title, project) { defaultNavigate(it) }

  /** Shows the targets at [point] (or, without one, takes the first) and hands the chosen one to [processor]. */
  fun navigate(point: RelativePoint?, title: String, project: Project?, processor: (PsiElement) -> Boolean): Boolean {
    if (targets.isEmpty()) return false
    val component = point?.component
    if (point == null || !component!!.isShowing) return processor(targets.first())
    val popup = JPopupMenu(title.ifEmpty { this.title })
    targets.forEach { target ->
      popup.add(JMenuItem(target.toString()).apply { addActionListener { processor(target) } })
    }
    popup.show(component, point.point.x, point.point.y)
    return true
  }

  private fun defaultNavigate(target: PsiElement): Boolean {
    val navigatable = target as? Navigatable ?: return false
    if (!navigatable.canNavigate()) return false
    navigatable.navigate(true)
    return true
  }
}
