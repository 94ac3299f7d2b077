// Stand-in for the IntelliJ Platform's com.intellij.psi.SyntaxTraverser: walks a PSI tree depth first.
package com.intellij.psi

class SyntaxTraverser private constructor(private val root: PsiElement) : Iterable<PsiElement> {
  override fun iterator(): Iterator<PsiElement> =
    sequence {
      val stack = ArrayDeque(listOf(root))
      while (stack.isNotEmpty()) {
        val element = stack.removeLast()
        yield(element)
        element.children.reversed().forEach { stack.addLast(it) }
      }
    }.iterator()

  fun <T : Any> filter(type: Class<T>): Iterable<T> = filterIsInstance(type)

  companion object {
    @JvmStatic fun psiTraverser(root: PsiElement): SyntaxTraverser = SyntaxTraverser(root)
  }
}
