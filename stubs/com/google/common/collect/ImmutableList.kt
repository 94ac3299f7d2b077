// Stand-in for Guava's com.google.common.collect.ImmutableList: a read-only list (the called
// factories only).
package com.google.common.collect

class ImmutableList<E> private constructor(private val elements: List<E>) : List<E> by elements {
  override fun equals(other: Any?): Boolean = elements == other

  override fun hashCode(): Int = elements.hashCode()

  override fun toString(): String = elements.toString()

  companion object {
    @JvmStatic fun <E> of(): ImmutableList<E> = ImmutableList(emptyList())

    // Keeps a null element; Guava's of throws NullPointerException.
    @JvmStatic fun <E> of(element: E): ImmutableList<E> = ImmutableList(listOf(element))
  }
}
