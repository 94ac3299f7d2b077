// Stand-in for the IntelliJ Platform's com.intellij.psi.tree.IElementType: a token or node type,
// known by its debug name.
package com.intellij.psi.tree

open class IElementType(val debugName: String) {
  override fun toString(): String = debugName
}
