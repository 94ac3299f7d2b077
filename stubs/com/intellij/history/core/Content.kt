// Stand-in for the IntelliJ Platform's com.intellij.history.core.Content: a file's content as
// Local History stored it.
package com.intellij.history.core

import com.intellij.history.integration.IdeaGateway

class Content(private val bytes: ByteArray?) {
  val isAvailable: Boolean get() = bytes != null

  fun getBytes(): ByteArray? = bytes

  fun getString(rootEntry: Any?, gateway: IdeaGateway): String? = bytes?.toString(Charsets.UTF_8)
}
