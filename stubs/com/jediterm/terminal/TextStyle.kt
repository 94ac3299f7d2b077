// Stand-in for JediTerm's com.jediterm.terminal.TextStyle: a cell's colours (null: the default)
// and options.
package com.jediterm.terminal

import java.util.EnumSet

open class TextStyle(val foreground: TerminalColor? = null, val background: TerminalColor? = null, options: Set<Option> = emptySet()) {
  enum class Option { BOLD, ITALIC, BLINK, DIM, INVERSE, UNDERLINED, HIDDEN, SLOW_BLINK, RAPID_BLINK }

  private val options: Set<Option> = if (options.isEmpty()) emptySet() else EnumSet.copyOf(options)

  fun hasOption(option: Option): Boolean = option in options

  fun toBuilder(): Builder = Builder(foreground, background, options)

  override fun equals(other: Any?): Boolean =
    other is TextStyle && other.javaClass == javaClass && other.foreground == foreground && other.background == background && other.options == options

  override fun hashCode(): Int = listOf(foreground, background, options).hashCode()

  class Builder(private var foreground: TerminalColor? = null, private var background: TerminalColor? = null, options: Set<Option> = emptySet()) {
    private val options = options.toMutableSet()

    fun setForeground(color: TerminalColor?) = apply { foreground = color }

    fun setBackground(color: TerminalColor?) = apply { background = color }

    fun setOption(option: Option, value: Boolean) = apply { if (value) options.add(option) else options.remove(option) }

    fun build(): TextStyle = TextStyle(foreground, background, options)
  }

  companion object {
    @JvmField val EMPTY: TextStyle = TextStyle()
  }
}
