// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.UserDataHolderBase: a map of user data.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

open class UserDataHolderBase : UserDataHolder {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T {
    @Suppress("UNCHECKED_CAST")
    return userData.putIfAbsent(key, value) as T? ?: value
  }

  fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = synchronized(this) {
    // Compares by equals in this stub; the platform's UserDataHolderBase compares by identity.
    if (getUserData(key) != oldValue) return false
    putUserData(key, newValue)
    true
  }
}
