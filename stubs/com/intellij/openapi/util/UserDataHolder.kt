// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.UserDataHolder.
package com.intellij.openapi.util

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}
