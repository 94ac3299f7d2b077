// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.io.OSAgnosticPathUtil: path helpers.
package com.intellij.openapi.util.io

object OSAgnosticPathUtil {
  /** [path] with a leading `~` replaced by the user's home folder. */
  @JvmStatic fun expandUserHome(path: String): String =
    if (path == "~" || path.startsWith("~/") || path.startsWith("~\\")) System.getProperty("user.home") + path.substring(1) else path
}
