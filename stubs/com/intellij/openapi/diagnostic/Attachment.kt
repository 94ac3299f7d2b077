// Stand-in for the IntelliJ Platform's com.intellij.openapi.diagnostic.Attachment: a named piece of text or data
// sent with a report.
package com.intellij.openapi.diagnostic

class Attachment(val path: String, val bytes: ByteArray, val displayText: String) {
  constructor(path: String, content: String) : this(path, content.toByteArray(), content)

  val name: String get() = path.substringAfterLast('/')

  /** Whether the report includes it. */
  var isIncluded: Boolean = false
}
