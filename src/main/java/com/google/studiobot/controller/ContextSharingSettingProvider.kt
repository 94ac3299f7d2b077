package com.google.studiobot.controller

import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.Flow

/** Tells whether the user must first approve sharing the project's context with the models. */
interface ContextSharingSettingProvider {
  val requiresApproval: Flow<Boolean>

  companion object {
    val EP_NAME = ExtensionPointName.create<ContextSharingSettingProvider>("com.google.studiobot.contextSharingSettingProvider")

    fun firstOrNull(): ContextSharingSettingProvider? = EP_NAME.extensionList.firstOrNull()
  }
}
