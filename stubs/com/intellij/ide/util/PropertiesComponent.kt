// Stand-in for the IntelliJ Platform's com.intellij.ide.util.PropertiesComponent: application-wide
// key/value settings, kept in options/other.properties under the config folder.
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class PropertiesComponent private constructor(private val file: Path) {
  private val properties = Properties().apply {
    if (Files.exists(file)) Files.newInputStream(file).use { load(it) }
  }

  fun getValue(name: String): String? = synchronized(properties) { properties.getProperty(name) }

  fun getValue(name: String, defaultValue: String): String = getValue(name) ?: defaultValue

  fun getBoolean(name: String, defaultValue: Boolean): Boolean = getValue(name)?.toBoolean() ?: defaultValue

  fun getBoolean(name: String): Boolean = getBoolean(name, false)

  fun isValueSet(name: String): Boolean = getValue(name) != null

  fun setValue(name: String, value: String?) {
    synchronized(properties) {
      if (value == null) properties.remove(name) else properties.setProperty(name, value)
      Files.createDirectories(file.parent)
      // Every change rewrites the whole file at once, unlike the platform's PropertiesComponent,
      // which keeps values in memory and saves them with the other settings.
      Files.newOutputStream(file).use { properties.store(it, null) }
    }
  }

  fun setValue(name: String, value: Boolean) = setValue(name, value.toString())

  /** Stores [value], or removes the entry when it equals [defaultValue]. */
  fun setValue(name: String, value: Boolean, defaultValue: Boolean) = setValue(name, if (value == defaultValue) null else value.toString())

  fun unsetValue(name: String) = setValue(name, null)

  companion object {
    @Volatile private var instance: PropertiesComponent? = null

    @JvmStatic
    fun getInstance(): PropertiesComponent =
      instance ?: synchronized(this) {
        instance ?: PropertiesComponent(Path.of(PathManager.getOptionsPath(), "other.properties")).also { instance = it }
      }
  }
}
