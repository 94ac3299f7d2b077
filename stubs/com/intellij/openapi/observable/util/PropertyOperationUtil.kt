// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.util.PropertyOperationUtil: boolean
// properties computed from others, following them.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty

object PropertyOperationUtil {
  fun and(left: ObservableProperty<Boolean>, right: ObservableProperty<Boolean>): ObservableProperty<Boolean> =
    combined(left, right) { a, b -> a && b }

  fun or(left: ObservableProperty<Boolean>, right: ObservableProperty<Boolean>): ObservableProperty<Boolean> =
    combined(left, right) { a, b -> a || b }

  fun not(property: ObservableProperty<Boolean>): ObservableProperty<Boolean> = property.not()

  private fun combined(left: ObservableProperty<Boolean>, right: ObservableProperty<Boolean>, op: (Boolean, Boolean) -> Boolean) =
    object : ObservableProperty<Boolean> {
      override fun get(): Boolean = op(left.get(), right.get())

      override fun afterChange(parentDisposable: Disposable?, listener: (Boolean) -> Unit) {
        left.afterChange(parentDisposable) { listener(get()) }
        right.afterChange(parentDisposable) { listener(get()) }
      }
    }
}
