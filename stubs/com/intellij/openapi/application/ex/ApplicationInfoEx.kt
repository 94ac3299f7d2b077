// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ex.ApplicationInfoEx: the IDE's name and version.
package com.intellij.openapi.application.ex

import com.intellij.openapi.application.ApplicationInfo

object ApplicationInfoEx {
  @JvmStatic fun getInstanceEx(): ApplicationInfo = ApplicationInfo.getInstance()
}
