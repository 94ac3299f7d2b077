// Stands in for the IDE's PSI com.intellij.psi.util.CachedValue: a value computed again once one of
// its dependencies changed (see CachedValuesManager).
package com.intellij.psi.util

interface CachedValue<T> {
  val value: T
}
