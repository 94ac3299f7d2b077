// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ApplicationNamesInfo: the stand-in IDE's names.
package com.intellij.openapi.application

class ApplicationNamesInfo {
  val productName: String = "Stand-in IDE"
  val fullProductName: String = "Stand-in IDE"
  val editionName: String? = null
  val scriptName: String = "standin"

  companion object {
    private val instance = ApplicationNamesInfo()

    @JvmStatic fun getInstance(): ApplicationNamesInfo = instance
  }
}
