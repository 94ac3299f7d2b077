package com.google.studiobot.controller

import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.BannerUiState
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

/** Supplies banners shown above the query box (e.g. about the selected model). */
interface TimelineBannerProvider {
  fun banners(project: Project, selectedModel: Flow<ModelApi?>): Flow<List<BannerUiState>>

  /** A banner action of one of this provider's banners was clicked. */
  fun onAction(project: Project, bannerId: String, actionId: String) {}

  companion object {
    val EP_NAME = ExtensionPointName.create<TimelineBannerProvider>("com.google.studiobot.timelineBannerProvider")
  }
}
