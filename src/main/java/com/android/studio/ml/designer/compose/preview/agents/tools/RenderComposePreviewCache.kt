package com.android.studio.ml.designer.compose.preview.agents.tools

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** The latest rendered image (PNG bytes) of each preview, keyed by "file:composable", for the before/after view. */
@Service(Service.Level.PROJECT)
class RenderComposePreviewCache {
  private val images = ConcurrentHashMap<String, ByteArray>()

  fun get(key: String): ByteArray? = images[key]

  fun put(key: String, bytes: ByteArray) {
    images[key] = bytes
  }

  companion object {
    fun getInstance(project: Project): RenderComposePreviewCache = project.getService(RenderComposePreviewCache::class.java)
  }
}
