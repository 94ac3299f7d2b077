// Stand-in for JetBrains rd's com.jetbrains.rd.generator.nova.GenerationSpec: only the string
// helper of its companion that callers use.
package com.jetbrains.rd.generator.nova

class GenerationSpec {
  companion object {
    /** The string, or null when it is empty. */
    fun String.nullIfEmpty(): String? = ifEmpty { null }
  }
}
