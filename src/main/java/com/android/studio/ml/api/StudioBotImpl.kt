/*
 * Serves as the app-level entry into the bot: it reports availability and context permission and
 * hands out per-project services. Availability follows the V2 UI flag: either a non-empty model
 * list or an active model provider in the Ready state.
 */
package com.android.studio.ml.api

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.APP)
class StudioBotImpl : StudioBot {
  override fun isAvailable(): Boolean {
    return if (StudioBotFlags.getInstance().isV2UiEnabled) {
      ModelApiProvider.getModels().isNotEmpty()
    } else {
      // A null provider value is not Ready, so the result is false.
      ActiveModelProvider.getInstance().modelProvider.value?.getState() is ModelProvider.State.Ready
    }
  }

  override fun isContextAllowed(project: Project): Boolean {
    return ContextSharingSettingsProvider.isContextSharingAllowed(project)
  }

  /**
   * The return type is narrowed to ChatServiceImpl, so Kotlin callers get the implementation
   * directly.
   */
  override fun chat(project: Project): ChatServiceImpl {
    return ChatServiceImpl.getInstance(project)
  }

  override fun aiExcludeService(project: Project): AiExcludeService {
    return project.service<AiExcludeService>()
  }

  /**
   * The project argument is unused. The model comes from the active model provider, which is
   * shared across projects.
   */
  override fun model(project: Project): Model {
    return ModelProvider.activeModelProvider().model
  }

  override val MAX_QUERY_CHARS: Int = 22000
}
