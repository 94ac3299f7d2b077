// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ApplicationInfo: the stand-in IDE's version.
package com.intellij.openapi.application

class ApplicationInfo {
  val strictVersion: String = "2025.1.0.0"
  val fullVersion: String = "2025.1"
  val versionName: String = "Stand-in IDE"
  val fullApplicationName: String = "Stand-in IDE 2025.1"
  val build: String = "SI-251.0"

  companion object {
    private val instance = ApplicationInfo()

    @JvmStatic fun getInstance(): ApplicationInfo = instance
  }
}
