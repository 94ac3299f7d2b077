// Stand-in for the IntelliJ Platform's com.intellij.util.io.URLUtil: URL helpers.
package com.intellij.util.io

import java.util.regex.Pattern

object URLUtil {
  const val SCHEME_SEPARATOR = "://"

  /** A URL with a scheme, a host part and an optional path, without spaces. */
  @JvmField val URL_PATTERN: Pattern = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s/?#]+[^\\s]*")
}
