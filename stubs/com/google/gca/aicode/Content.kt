// Stand-in for the code-assist server protocol's com.google.gca.aicode.Content message and its builder `content { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

@Serializable
class Content {
  var role: String = ""
  val parts: MutableList<Part> = mutableListOf()
}

fun content(block: Content.() -> Unit): Content = Content().apply(block)
