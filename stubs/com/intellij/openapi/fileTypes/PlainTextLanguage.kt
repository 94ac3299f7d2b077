// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.PlainTextLanguage.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

class PlainTextLanguage private constructor() : Language("TEXT", "txt") {
  companion object {
    @JvmField val INSTANCE = PlainTextLanguage()
  }
}
