package com.google.studiobot.controller.querybox

import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Finds references (files, symbols) that the user can name in a query. */
interface ReferenceLookupProvider {
  /** Where the lookup runs: the project and the conversation shown. */
  class Context(val project: Project, val trajectory: Trajectory? = null)

  /** At most [maxReferences] references whose names match [prefix], the text typed after '@'. */
  suspend fun getReferencesByPrefix(context: Context, prefix: String, maxReferences: Int): List<QueryReference> = emptyList()

  companion object {
    val EP_NAME = ExtensionPointName.create<ReferenceLookupProvider>("com.google.studiobot.referenceLookupProvider")

    /** The registered providers, files first. */
    fun all(): List<ReferenceLookupProvider> = listOf(FileReferenceLookupProvider()) + EP_NAME.extensionList
  }
}
