// Stands in for the Android plug-in's AnnotationFilePreviewElementFinder and PsiComposePreviewElement:
// the @Preview composables of a Kotlin file, found in its plain PSI (functions whose annotations
// include @Preview), each named by its JVM method name (class or file facade + function).
package com.android.tools.idea.compose.preview

import com.android.tools.preview.ComposePreviewElementInstance
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPsiElementPointer
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

class PsiComposePreviewElement(val methodFqn: String, private val function: KtNamedFunction, private val previewAnnotation: String) {
  /** The instances of this preview (one per preview annotation; the plain finder sees one). */
  fun resolve(): Sequence<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>> {
    val pointer =
      object : SmartPsiElementPointer<PsiElement> {
        override val element: PsiElement get() = function
        override val project: Project get() = function.project
      }
    val theme = Regex("""theme\s*=\s*"([^"]+)"""").find(previewAnnotation)?.groupValues?.get(1)
    val device = Regex("""device\s*=\s*"([^"]+)"""").find(previewAnnotation)?.groupValues?.get(1)
    fun size(name: String) = Regex("""$name\s*=\s*(\d+)""").find(previewAnnotation)?.groupValues?.get(1)?.toInt()
    return sequenceOf(ComposePreviewElementInstance(methodFqn, pointer, theme = theme, deviceSpec = device, widthDp = size("widthDp"), heightDp = size("heightDp")))
  }
}

object AnnotationFilePreviewElementFinder {
  private val PREVIEW = Regex("""@(?:androidx\.compose\.ui\.tooling\.preview\.)?Preview\b(\([^)]*\))?""")

  @JvmStatic
  suspend fun findPreviewElements(project: Project, file: VirtualFile): Collection<PsiComposePreviewElement> {
    val ktFile = PsiManager.getInstance(project).findFile(file) as? KtFile ?: return emptyList()
    val facade = JvmFileClassUtil.getFileClassInfoNoResolve(ktFile).facadeClassFqName.asString()
    return ktFile.declarations.filterIsInstance<KtNamedFunction>().mapNotNull { function ->
      val header = function.text.substringBefore("fun ")
      val annotation = PREVIEW.find(header)?.value ?: return@mapNotNull null
      val owner = generateSequence(function.parent) { it.parent }.firstOrNull { it is KtClassOrObject } as? KtClassOrObject
      val className = owner?.fqName?.asString() ?: facade
      PsiComposePreviewElement(if (className.isEmpty()) function.name else "$className.${function.name}", function, annotation)
    }
  }
}
