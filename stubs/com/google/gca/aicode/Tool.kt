// Stand-in for the code-assist server protocol's com.google.gca.aicode.Tool message and its builder `tool { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

@Serializable
class Tool {
  var googleSearch: GoogleSearch? = null
  val functionDeclarations: MutableList<FunctionDeclaration> = mutableListOf()

  /** Lets the model search the web. */
  @Serializable
  class GoogleSearch {
    companion object {
      private val DEFAULT = GoogleSearch()

      @JvmStatic fun getDefaultInstance(): GoogleSearch = DEFAULT
    }
  }
}

fun tool(block: Tool.() -> Unit): Tool = Tool().apply(block)
