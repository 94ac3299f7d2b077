// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.PathManager: folders under the config folder.
package com.intellij.openapi.application

import java.nio.file.Path

/**
 * Here every folder lies in the config folder, and the home path is that folder itself, unlike the
 * platform's separate install and system locations.
 */
object PathManager {
  @JvmStatic fun getConfigDir(): Path = standin.ide.StandInIde.configDir

  @JvmStatic fun getConfigPath(): String = getConfigDir().toString()

  @JvmStatic fun getSystemDir(): Path = getConfigDir().resolve("system")

  @JvmStatic fun getSystemPath(): String = getSystemDir().toString()

  @JvmStatic fun getLogDir(): Path = getConfigDir().resolve("log")

  @JvmStatic fun getLogPath(): String = getConfigDir().resolve("log").toString()

  @JvmStatic fun getPluginsDir(): Path = getConfigDir().resolve("plugins")

  @JvmStatic fun getPluginsPath(): String = getConfigDir().resolve("plugins").toString()

  @JvmStatic fun getTempPath(): String = getSystemDir().resolve("tmp").toString()

  @JvmStatic fun getHomePath(): String = getConfigDir().toString()

  @JvmStatic fun getOptionsPath(): String = getConfigDir().resolve("options").toString()
}
