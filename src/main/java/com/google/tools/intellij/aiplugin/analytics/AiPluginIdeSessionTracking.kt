package com.google.tools.intellij.aiplugin.analytics

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service

/** Which IDE session this is (1 for the first start with the plug-in), counted in the IDE's properties. */
@Service(Service.Level.APP)
class AiPluginIdeSessionTracking {
  private val index: Int by lazy {
    val properties = PropertiesComponent.getInstance()
    ((properties.getValue(KEY)?.toIntOrNull() ?: 0) + 1).also { properties.setValue(KEY, it.toString()) }
  }

  fun getIdeSessionIndex(): Int = index

  private companion object {
    const val KEY = "aiplugin.ideSessionIndex"
  }
}
