// Stand-in for the IntelliJ Platform's com.intellij.psi.SmartPsiFileRange.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

class SmartPsiFileRange(val element: PsiFile?, val range: TextRange?)
