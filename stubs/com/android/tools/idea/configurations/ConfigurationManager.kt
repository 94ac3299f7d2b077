// Stands in for the Android plug-in's ConfigurationManager: the configuration each file of an
// Android module is shown with (the default folder configuration and the app's theme).
package com.android.tools.idea.configurations

import com.android.ide.common.resources.ResourceRepository
import com.android.tools.configurations.Configuration
import com.android.tools.configurations.ConfigurationModule
import com.android.tools.configurations.ConfigurationSettings
import com.android.tools.configurations.ResolverCache
import com.android.tools.configurations.ThemeInfoProvider
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.android.facet.AndroidFacet

class ConfigurationManager private constructor(private val module: Module) {
  private val configurations = ConcurrentHashMap<String, Configuration>()

  private val settings: ConfigurationSettings
    get() {
      val facet = AndroidFacet.getInstance(module)
      val repository = StudioResourceRepositoryManager.getInstance(module)?.appResources ?: ResourceRepository(emptyList())
      val themes = ThemeInfoProvider { facet?.manifestFile?.takeIf { it.isFile }?.readText() }
      return ConfigurationSettings(ConfigurationModule(themes), ResolverCache(repository))
    }

  fun getConfiguration(file: VirtualFile): Configuration = configurations.computeIfAbsent(file.path) { Configuration(settings) }

  companion object {
    private val managers = ConcurrentHashMap<Module, ConfigurationManager>()

    /**
     * Each module's manager stays in this static map and is never removed, even after its module
     * is disposed, unlike the plug-in, where the manager lives and goes with the module.
     */
    @JvmStatic fun getOrCreateInstance(module: Module): ConfigurationManager = managers.computeIfAbsent(module) { ConfigurationManager(it) }
  }
}
