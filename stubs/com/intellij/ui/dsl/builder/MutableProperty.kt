// Stand-in for the IntelliJ Platform's Kotlin UI DSL com.intellij.ui.dsl.builder.MutableProperty: a value read and written.
package com.intellij.ui.dsl.builder

import kotlin.reflect.KMutableProperty0

interface MutableProperty<T> {
  fun get(): T

  fun set(value: T)
}

fun <T> MutableProperty(getter: () -> T, setter: (value: T) -> Unit): MutableProperty<T> = object : MutableProperty<T> {
  override fun get(): T = getter()

  override fun set(value: T) = setter(value)
}

fun <T> KMutableProperty0<T>.toMutableProperty(): MutableProperty<T> = MutableProperty({ get() }, { set(it) })

/** This property as a nullable one; a null written sets [defaultValue], or nothing without one. */
fun <T : Any> KMutableProperty0<T>.toNullableProperty(defaultValue: T? = null): MutableProperty<T?> =
  MutableProperty({ get() }, { value -> (value ?: defaultValue)?.let { set(it) } })
