// Stands in for the Android plug-in's NlModel: the model of a layout file being previewed (its
// file, XML PSI, configuration and build target), made with NlModel.Builder.
package com.android.tools.idea.common.model

import com.android.tools.configurations.Configuration
import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile

class NlModel private constructor(
  val buildTarget: BuildTargetReference,
  val virtualFile: VirtualFile,
  val configuration: Configuration,
  val file: XmlFile,
) : Disposable {
  val project: Project get() = buildTarget.module.project

  /**
   * The body is empty in this stub, so nothing is released when the parent disposable is disposed;
   * the plug-in's NlModel does its cleanup in dispose.
   */
  override fun dispose() {}

  class Builder(
    private val parentDisposable: Disposable,
    private val buildTarget: BuildTargetReference,
    private val file: VirtualFile,
    private val configuration: Configuration,
  ) {
    private var registrar: (Any) -> Unit = {}
    private var xmlProvider: (Project, VirtualFile) -> XmlFile = ::getDefaultFile

    fun withComponentRegistrar(registrar: (Any) -> Unit): Builder = apply { this.registrar = registrar }

    fun withXmlProvider(provider: (Project, VirtualFile) -> XmlFile): Builder = apply { xmlProvider = provider }

    fun build(): NlModel {
      val xml = xmlProvider(buildTarget.module.project, file)
      xml.rootTag?.let(registrar)
      return NlModel(buildTarget, file, configuration, xml).also { Disposer.register(parentDisposable, it) }
    }
  }

  companion object {
    /** The XML PSI of [file]. */
    @JvmStatic
    fun getDefaultFile(project: Project, file: VirtualFile): XmlFile =
      PsiManager.getInstance(project).findFile(file) as? XmlFile ?: error("${file.name} is not an XML file")
  }
}
