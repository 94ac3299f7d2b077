// Stands in for the IDE's PSI com.intellij.psi.util.CachedValuesManager: keeps a computed value in a
// user-data holder and computes it again when its dependencies changed (the only dependency known
// here is PsiModificationTracker.MODIFICATION_COUNT).
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder

class CachedValuesManager private constructor(private val project: Project) {
  fun <T> getCachedValue(dataHolder: UserDataHolder, key: Key<CachedValue<T>>, provider: CachedValueProvider<T>, trackValue: Boolean): T {
    synchronized(dataHolder) {
      val cached = dataHolder.getUserData(key) as? Stamped<T>
      val stamp = { items: Array<out Any> -> if (PsiModificationTracker.MODIFICATION_COUNT in items) PsiModificationTracker.getInstance(project).modificationCount else 0L }
      if (cached != null && cached.stamp == stamp(cached.items)) return cached.value
      val result = provider.compute() ?: throw IllegalStateException("no value for $key")
      dataHolder.putUserData(key, Stamped(result.value, result.dependencyItems, stamp(result.dependencyItems)))
      return result.value
    }
  }

  private class Stamped<T>(override val value: T, val items: Array<out Any>, val stamp: Long) : CachedValue<T>

  companion object {
    @JvmStatic fun getManager(project: Project): CachedValuesManager = CachedValuesManager(project)
  }
}
