// Stands in for the IDE's Java PSI com.intellij.psi.PsiPackage: a package some project file declares.
package com.intellij.psi

class PsiPackage(val qualifiedName: String)
