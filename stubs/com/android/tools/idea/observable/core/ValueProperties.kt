// Stands in for the Android plug-in's observable properties (com.android.tools.idea.observable.core
// ObjectValueProperty, StringValueProperty, OptionalValueProperty): values a wizard's steps read
// and write.
package com.android.tools.idea.observable.core

open class ObjectValueProperty<T>(private var value: T) {
  fun get(): T = value

  fun set(newValue: T) {
    value = newValue
  }
}

class StringValueProperty(initial: String = "") : ObjectValueProperty<String>(initial)

class OptionalValueProperty<T : Any>(initial: T? = null) : ObjectValueProperty<T?>(initial) {
  fun setNullableValue(value: T?) = set(value)
}
