// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.DataProvider: a component
// that answers data ids for actions started inside it.
package com.intellij.openapi.actionSystem

fun interface DataProvider {
  fun getData(dataId: String): Any?
}
