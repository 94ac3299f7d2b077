// Stands in for the Android plug-in's MergedManifestManager: the manifest of an Android module as
// merged with its libraries' manifests. The stand-in has no libraries, so the merged manifest is
// the module's own AndroidManifest.xml, read with the JDK's XML parser.
package com.android.tools.idea.model

import com.android.utils.XmlUtils
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.module.Module
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.jetbrains.android.facet.AndroidFacet
import org.w3c.dom.Document
import org.w3c.dom.Element

class MergedManifestSnapshot(val document: Document?) {
  /** The <activity> and <activity-alias> elements of the <application>. */
  val activities: List<Element>
    get() {
      val application = document?.documentElement?.getElementsByTagName("application")?.item(0) as? Element ?: return emptyList()
      val children = application.childNodes
      return (0 until children.length).map { children.item(it) }.filterIsInstance<Element>().filter { it.tagName == "activity" || it.tagName == "activity-alias" }
    }
}

class MergedManifestSupplier(private val module: Module) {
  fun get(): ListenableFuture<MergedManifestSnapshot> {
    val future = CompletableFuture.supplyAsync {
      val text = AndroidFacet.getInstance(module)?.manifestFile?.takeIf { it.isFile }?.readText()
      MergedManifestSnapshot(text?.let { XmlUtils.parseDocumentSilently(it, true) })
    }
    return object : ListenableFuture<MergedManifestSnapshot> {
      override fun addListener(listener: Runnable, executor: Executor) {
        future.whenComplete { _, _ -> executor.execute(listener) }
      }

      override fun cancel(mayInterruptIfRunning: Boolean) = future.cancel(mayInterruptIfRunning)

      override fun isCancelled() = future.isCancelled

      override fun isDone() = future.isDone

      override fun get(): MergedManifestSnapshot = future.get()

      override fun get(timeout: Long, unit: TimeUnit): MergedManifestSnapshot = future.get(timeout, unit)
    }
  }
}

object MergedManifestManager {
  @JvmStatic fun getMergedManifestSupplier(module: Module): MergedManifestSupplier = MergedManifestSupplier(module)
}
