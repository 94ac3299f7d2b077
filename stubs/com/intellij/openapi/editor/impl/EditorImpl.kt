// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.impl.EditorImpl: the stand-in
// IDE's editor (standin.ide.EditorImpl) is the one implementation.
package com.intellij.openapi.editor.impl

typealias EditorImpl = standin.ide.EditorImpl
