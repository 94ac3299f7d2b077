// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.util property operations.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty

/** This property's value mapped by [map], following it. */
fun <T, R> ObservableProperty<T>.transform(map: (T) -> R): ObservableProperty<R> {
  val source = this
  return object : ObservableProperty<R> {
    override fun get(): R = map(source.get())

    override fun afterChange(parentDisposable: Disposable?, listener: (R) -> Unit) = source.afterChange(parentDisposable) { listener(map(it)) }
  }
}
