package com.android.studio.ml

import com.android.tools.idea.studiobot.AcceptedCitations
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Links generated code to the sources it cites. */
interface CitationHandler {
  /** Records that [citations] were accepted into [file]; handlers that keep no record do nothing. */
  fun registerCitationsInFile(project: Project, citations: AcceptedCitations, file: VirtualFile?) {}
}
