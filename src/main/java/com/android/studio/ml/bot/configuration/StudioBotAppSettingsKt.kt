/*
 * Decides whether project context may be shared by weighing the app-wide mode, the project's own
 * choice, enterprise status and feature flags. Also converts model identifiers to and from the
 * persisted ModelIdState form. The JvmName annotation gives Java callers the class name
 * StudioBotAppSettingsKt for these top-level functions.
 */
@file:JvmName("StudioBotAppSettingsKt")

package com.android.studio.ml.bot.configuration

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode.AlwaysShare
import com.android.studio.ml.bot.configuration.ContextSharingMode.AskPerProject
import com.android.studio.ml.bot.configuration.ContextSharingMode.NeverShare
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings.ProjectContextSharing
import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.openapi.project.Project
import com.intellij.util.application

private const val CURRENT_ONBOARDING_VERSION = 3
/**
 * This marker is stored in ModelIdState.id to stand for a ModelId.Default, and toModelId maps it
 * back.
 */
private const val DEFAULT_MODEL_ID = "<Default>"

/**
 * Every dependency defaults to the live service, so callers usually pass only the project, while
 * tests can inject each one.
 */
fun StudioBotAppSettings.isContextSharingEnabled(
  project: Project,
  geminiUserInfoProvider: GeminiUserInfoProvider = GeminiUserInfoProvider.current(),
  studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance(),
  studioBotProjectSettings: StudioBotProjectSettings = StudioBotProjectSettings.getInstance(project),
  isUnitTestMode: Boolean = application.isUnitTestMode
): Boolean {
  // In unit tests an unset app-wide mode means no sharing. This check runs before the V2 branch,
  // which would otherwise count Unknown as opted in.
  if (isUnitTestMode && contextSharingMode.value == ContextSharingMode.Unknown) {
    return false
  }
  // Under V2 the per-project setting is never read. Enterprise users with alwaysShareContext
  // always share; otherwise AlwaysShare and Unknown give true, while NeverShare and AskPerProject
  // give false.
  if (studioBotFlags.isV2UiEnabled) {
    if (GeminiUserInfo.isEnterprise(geminiUserInfoProvider.userInfo.value) && studioBotFlags.alwaysShareContext()) {
      return true
    }
    val contextSharing = contextSharingMode.value
    // Note that ContextSharingMode.Unknown is also considered opted-in
    return contextSharing != NeverShare && contextSharing != AskPerProject
  }
  if (GeminiUserInfo.isEnterprise(geminiUserInfoProvider.userInfo.value) && studioBotFlags.alwaysShareContext()) {
    // Enterprise users always share context when the flag requires it.
    return true
  }
  // In the non-V2 path Unknown gives false, the opposite of V2. Only AskPerProject reads the
  // project setting, and only OptedIn there gives true, so a project still Unknown does not share.
  return when (contextSharingMode.value) {
    AlwaysShare -> true
    NeverShare, ContextSharingMode.Unknown -> false
    AskPerProject -> {
      val contextSharing = studioBotProjectSettings.projectContextSharing.value
      contextSharing == ProjectContextSharing.OptedIn
    }
  }
}

/**
 * Returns null when either id or providerName was never stored. The marker id yields Default; any
 * other id yields Custom, with the stored groupName passed in second position.
 */
fun StudioBotAppSettingsImpl.State.ModelIdState.toModelId(): ModelId? {
  val id = this.id ?: return null
  val providerClass = this.providerName ?: return null
  return if (id == DEFAULT_MODEL_ID) {
    ModelId.Default(providerClass)
  } else {
    ModelId.Custom(providerClass, this.groupName, id)
  }
}

/**
 * The fields cross over: Custom.providerClass goes to providerName and Custom.providerName goes to
 * groupName, and toModelId reverses this. For example, Custom with providerClass A, providerName B
 * and id m is stored as id m, providerName A, groupName B, and read back as Custom(A, B, m).
 */
fun ModelId.toModelIdState(): StudioBotAppSettingsImpl.State.ModelIdState {
  val modelIdState = StudioBotAppSettingsImpl.State.ModelIdState()
  when (this) {
    is ModelId.Custom -> {
      modelIdState.id = this.id
      modelIdState.providerName = this.providerClass
      modelIdState.groupName = this.providerName
    }

    is ModelId.Default -> {
      // A Default keeps only its provider class, and groupName stays at the new state's initial
      // value.
      modelIdState.id = DEFAULT_MODEL_ID
      modelIdState.providerName = this.providerClass
    }
  }
  return modelIdState
}
