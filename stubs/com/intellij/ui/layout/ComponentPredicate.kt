// Stand-in for the IntelliJ Platform's com.intellij.ui.layout.ComponentPredicate: a condition that tells when it changes.
package com.intellij.ui.layout

/**
 * A condition with change listeners. and/or recompute both sides when either side changes, not
 * inverts the value, and the constants never notify.
 */
abstract class ComponentPredicate : () -> Boolean {
  abstract override fun invoke(): Boolean

  abstract fun addListener(listener: (Boolean) -> Unit)

  infix fun and(other: ComponentPredicate): ComponentPredicate = combined(other) { a, b -> a && b }

  infix fun or(other: ComponentPredicate): ComponentPredicate = combined(other) { a, b -> a || b }

  fun not(): ComponentPredicate {
    val source = this
    return object : ComponentPredicate() {
      override fun invoke() = !source()
      override fun addListener(listener: (Boolean) -> Unit) = source.addListener { listener(!it) }
    }
  }

  private fun combined(other: ComponentPredicate, op: (Boolean, Boolean) -> Boolean): ComponentPredicate {
    val source = this
    return object : ComponentPredicate() {
      override fun invoke() = op(source(), other())
      override fun addListener(listener: (Boolean) -> Unit) {
        source.addListener { listener(invoke()) }
        other.addListener { listener(invoke()) }
      }
    }
  }

  companion object {
    @JvmField val TRUE: ComponentPredicate = constant(true)
    @JvmField val FALSE: ComponentPredicate = constant(false)

    private fun constant(value: Boolean) = object : ComponentPredicate() {
      override fun invoke() = value
      override fun addListener(listener: (Boolean) -> Unit) {}
    }

    fun fromValue(value: Boolean): ComponentPredicate = constant(value)
  }
}
