// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Key: a typed key for user data.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
  fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)

  fun set(holder: UserDataHolder?, value: T?) {
    holder?.putUserData(this, value)
  }

  fun isIn(holder: UserDataHolder?): Boolean = get(holder) != null

  override fun toString() = name

  companion object {
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}
