// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions.
package com.intellij.openapi.fileEditor.impl

data class FileEditorOpenOptions(val requestFocus: Boolean = false) {
  fun withRequestFocus(requestFocus: Boolean = true): FileEditorOpenOptions = copy(requestFocus = requestFocus)
}
