// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.findPsiFile (VirtualFile to PSI).
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

fun VirtualFile.findPsiFile(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)
