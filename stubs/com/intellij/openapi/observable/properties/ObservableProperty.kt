// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.properties.ObservableProperty.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable

interface ObservableProperty<T> {
  fun get(): T

  fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit)
}
