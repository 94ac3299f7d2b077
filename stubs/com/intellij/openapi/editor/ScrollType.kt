// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ScrollType.
package com.intellij.openapi.editor

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }
