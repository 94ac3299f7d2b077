// Stand-in for the IntelliJ Platform's com.intellij.psi.tree.TokenSet: a set of element types.
package com.intellij.psi.tree

class TokenSet private constructor(val types: Array<IElementType>) {
  fun contains(type: IElementType?): Boolean = type != null && type in types

  companion object {
    @JvmField val EMPTY = TokenSet(emptyArray())

    @JvmStatic fun create(vararg types: IElementType): TokenSet = TokenSet(arrayOf(*types))
  }
}
