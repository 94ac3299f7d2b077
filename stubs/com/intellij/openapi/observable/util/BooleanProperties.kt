// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.util boolean property helpers.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty

/** The negation of this property, following it. */
fun ObservableProperty<Boolean>.not(): ObservableProperty<Boolean> {
  val source = this
  return object : ObservableProperty<Boolean> {
    override fun get(): Boolean = !source.get()

    override fun afterChange(parentDisposable: Disposable?, listener: (Boolean) -> Unit) = source.afterChange(parentDisposable) { listener(!it) }
  }
}

/** True while both this property and [other] are. */
infix fun ObservableProperty<Boolean>.and(other: ObservableProperty<Boolean>): ObservableProperty<Boolean> =
  PropertyOperationUtil.and(this, other)
