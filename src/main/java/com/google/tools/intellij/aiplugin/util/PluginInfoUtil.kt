package com.google.tools.intellij.aiplugin.util

import com.google.api.services.cloudcode_pa.v1internal.model.ClientMetadata
import com.intellij.openapi.application.ApplicationInfo

/** Facts about the IDE the plug-in runs in, as requests and settings need them. */
object PluginInfoUtil {
  /** Whether the host IDE is Android Studio (there, the assistant's own pages show some settings instead). */
  @JvmStatic
  fun isRunningInAndroidStudio(): Boolean = ApplicationInfo.getInstance().fullApplicationName.contains("Android Studio")

  /** What requests tell the server about the client. */
  @JvmStatic
  fun buildClientMetadata(): ClientMetadata =
    ClientMetadata().apply {
      ideType = "JETBRAINS"
      ideVersion = ApplicationInfo.getInstance().fullVersion
      pluginType = "GEMINI"
      platform = System.getProperty("os.name")
    }
}
