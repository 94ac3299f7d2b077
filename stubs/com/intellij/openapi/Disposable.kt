// Stand-in for the IntelliJ Platform's com.intellij.openapi.Disposable.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()

  /** A disposable whose own dispose does nothing; children registered under it go with it. */
  interface Default : Disposable {
    override fun dispose() {}
  }

  interface Parent : Disposable {
    fun beforeTreeDispose()
  }
}
