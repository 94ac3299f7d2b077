package com.android.studio.ml.modelproviders.data

import com.intellij.openapi.components.Service
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps the model providers the user set up, as JSON in the IDE's config folder. API keys are not
 * in it: they are kept by the key service.
 */
@Service(Service.Level.APP)
class ModelDataStateManager(private val file: Path = PathManager.getConfigDir().resolve("options/modelProviders.json")) {
  private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
  private val serializer = ListSerializer(ProviderDetails.serializer())

  @Synchronized
  fun loadState(): List<ProviderDetails> =
    if (Files.exists(file)) json.decodeFromString(serializer, Files.readString(file)) else emptyList()

  /** Saves [providers] and tells the settings listeners. */
  @Synchronized
  fun saveState(providers: List<ProviderDetails>) {
    Files.createDirectories(file.parent)
    Files.writeString(file, json.encodeToString(serializer, providers))
    StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
  }

  companion object {
    @JvmStatic
    fun getInstance(): ModelDataStateManager = com.intellij.openapi.components.service()
  }
}
