// Stands in for the Android plug-in's ModuleClassLoaderOverlays: folders of freshly compiled
// classes that a module's preview class loader looks in first, newest first.
package org.jetbrains.android.uipreview

import com.android.tools.idea.rendering.BuildTargetReference
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class ModuleClassLoaderOverlays private constructor() {
  private val paths = ArrayDeque<Path>()

  val overlayPaths: List<Path>
    get() = synchronized(paths) { paths.toList() }

  fun pushOverlayPath(path: Path) {
    synchronized(paths) {
      paths.remove(path)
      paths.addFirst(path)
    }
  }

  companion object {
    private val overlays = ConcurrentHashMap<BuildTargetReference, ModuleClassLoaderOverlays>()

    @JvmStatic fun getInstance(reference: BuildTargetReference): ModuleClassLoaderOverlays = overlays.computeIfAbsent(reference) { ModuleClassLoaderOverlays() }
  }
}
