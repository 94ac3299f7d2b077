package com.google.studiobot.ui.api

import com.intellij.openapi.actionSystem.DataKey

/** Data keys of the trajectory UI's actions. */
object TrajectoryDataKeys {
  object OpenTab {
    /** The conversation to open in an editor tab. */
    val CONVERSATION_ID_KEY: DataKey<String> = DataKey.create("studiobot.trajectory.openTab.conversationId")
  }
}
