// Stands in for the Kotlin compiler's org.jetbrains.kotlin.utils.SmartList: a list optimised for
// zero or one element; here a plain ArrayList.
package org.jetbrains.kotlin.utils

class SmartList<E> : ArrayList<E>()
