// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.SystemInfo.
package com.intellij.openapi.util

object SystemInfo {
  private val osName = System.getProperty("os.name").lowercase()

  @JvmField val isWindows = osName.startsWith("windows")
  @JvmField val isMac = osName.startsWith("mac")
  @JvmField val isLinux = osName.startsWith("linux")
  @JvmField val isUnix = !isWindows
  @JvmField val OS_NAME: String = System.getProperty("os.name")
}
