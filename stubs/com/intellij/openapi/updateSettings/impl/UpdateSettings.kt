// Stand-in for the host IDE's update settings (com.intellij.openapi.updateSettings.impl.UpdateSettings): the
// selected update channel, a setting (system property `standin.update.channel`, default RELEASE).
package com.intellij.openapi.updateSettings.impl

class UpdateSettings private constructor() {
  val selectedChannelStatus: ChannelStatus
    get() = System.getProperty("standin.update.channel")?.let { ChannelStatus.valueOf(it) } ?: ChannelStatus.RELEASE

  companion object {
    private val instance = UpdateSettings()

    @JvmStatic fun getInstance(): UpdateSettings = instance
  }
}
