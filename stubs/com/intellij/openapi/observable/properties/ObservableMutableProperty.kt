// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.properties.ObservableMutableProperty.
package com.intellij.openapi.observable.properties

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)
}
