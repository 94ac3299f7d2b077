/*
 * Gutter icon for one generation line: its icon and tooltip follow the running flag, and a click
 * runs the given action.
 */
package com.google.tools.intellij.aiplugin.generation

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.markup.GutterIconRenderer
import javax.swing.Icon

/** The gutter icon of code generation at [line]: it shows while a generation runs, and starts one when clicked. */
class InlineCompletionGutterActionIconRenderer(val line: Int, private val clickAction: AnAction?) : GutterIconRenderer() {
  /**
   * Volatile, so a change made on another thread is seen the next time the icon or tooltip is
   * read.
   */
  @Volatile var isGenerateJobRunning: Boolean = false
    private set

  fun setGenerateJobRunning(running: Boolean) {
    isGenerateJobRunning = running
  }

  override fun getIcon(): Icon = if (isGenerateJobRunning) AllIcons.Actions.Cancel else AllIcons.General.Information

  override fun getTooltipText(): String = if (isGenerateJobRunning) "Generating code..." else "Generate code"

  override fun getClickAction(): AnAction? = clickAction

  /**
   * Equality and hash use only the line, so two renderers on the same line count as equal whatever
   * their action or running state.
   */
  override fun equals(other: Any?): Boolean = other is InlineCompletionGutterActionIconRenderer && other.line == line

  override fun hashCode(): Int = line
}
