// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.EditorColorsManager: the
// IDE's colour schemes (one, the light scheme).
package com.intellij.openapi.editor.colors

class EditorColorsManager private constructor() {
  val globalScheme: EditorColorsScheme = EditorColorsScheme()

  companion object {
    private val instance = EditorColorsManager()

    @JvmStatic fun getInstance(): EditorColorsManager = instance
  }
}
