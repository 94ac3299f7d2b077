// Stand-in for the IntelliJ Platform's user-data helpers (com.intellij.openapi.util).
package com.intellij.openapi.util

/** Removes [key]'s value, returning what it was. */
fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }
