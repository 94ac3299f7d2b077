package com.android.tools.idea.studiobot.ads

import com.intellij.openapi.project.Project

/** Offers a feature of the assistant to a user who has not set it up yet. */
object GeminiAdvertiser {
  /** What the offer says about the feature. */
  data class DialogInfo(val description: String)

  /** Offers [feature]; if the user accepts, the assistant opens where the user signs in. */
  fun advertiseAndSignIn(project: Project, feature: GeminiFeature, dialogInfo: DialogInfo): Boolean =
    project.getService(GeminiAdvertiserService::class.java).advertise(project, feature, dialogInfo)
}
