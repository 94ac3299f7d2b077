package com.android.studio.ml.bot

/** Feature switches of the assistant; each can be set with a system property of its name. */
open class StudioBotFlags {
  private fun flag(name: String, default: Boolean): Boolean =
    System.getProperty("studiobot.flags.$name")?.toBoolean() ?: default

  open fun areExternalModelsEnabled(): Boolean = flag("externalModels", true)

  open fun isRemoteModelsEnabled(): Boolean = flag("remoteModels", true)

  companion object {
    private val instance = StudioBotFlags()

    @JvmStatic fun getInstance(): StudioBotFlags = instance
  }
}
