// Stands in for the Android plug-in's com.android.tools.configurations.Configuration: the device,
// theme and folder configuration a layout is shown with, and the resources seen through them.
package com.android.tools.configurations

import com.android.ide.common.resources.ResourceRepository
import com.android.ide.common.resources.ResourceResolver
import com.android.ide.common.resources.configuration.FolderConfiguration

/** A device to show layouts on. */
class Device(val id: String, val isScreenRound: Boolean = false)

/** The platform a configuration renders against (the stand-in IDE has no SDK platforms). */
class IAndroidTarget(val version: Int)

/** Reads the themes an Android module's manifest names. */
class ThemeInfoProvider(private val manifestText: () -> String?) {
  private fun themeOf(tag: String): String? = Regex("""android:theme\s*=\s*"([^"]+)"""").find(tag)?.groupValues?.get(1)

  val appThemeName: String?
    get() = manifestText()?.let { Regex("""<application\b[^>]*>""").find(it)?.value }?.let(::themeOf)

  /** The theme set on the activity [activityFqcn] (or its short ".Name" form) in the manifest. */
  fun getThemeNameForActivity(activityFqcn: String): String? {
    val text = manifestText() ?: return null
    val shortName = activityFqcn.substringAfterLast('.')
    return Regex("""<activity\b[^>]*>""").findAll(text).map { it.value }.firstOrNull { tag ->
      val name = Regex("""android:name\s*=\s*"([^"]+)"""").find(tag)?.groupValues?.get(1) ?: return@firstOrNull false
      name == activityFqcn || name == ".$shortName" || name == shortName || activityFqcn.endsWith(name)
    }?.let(::themeOf)
  }
}

class ConfigurationModule(val themeInfoProvider: ThemeInfoProvider)

/** Makes resource resolvers over one repository. */
class ResolverCache(private val repository: ResourceRepository) {
  fun getResourceResolver(target: IAndroidTarget?, themeStyle: String?, fullConfiguration: FolderConfiguration, overlays: List<Any>): ResourceResolver =
    ResourceResolver(repository, fullConfiguration, themeStyle)
}

class ConfigurationSettings(val configModule: ConfigurationModule, val resolverCache: ResolverCache)

class Configuration(val settings: ConfigurationSettings) {
  var theme: String = settings.configModule.themeInfoProvider.appThemeName ?: "@android:style/Theme.Material.Light"
  var device: Device? = null
  var target: IAndroidTarget? = null
  var fullConfig: FolderConfiguration = FolderConfiguration.createDefault()
  val overlays: List<Any> = emptyList()

  val resourceResolver: ResourceResolver
    get() = settings.resolverCache.getResourceResolver(target, theme, fullConfig, overlays)
}
