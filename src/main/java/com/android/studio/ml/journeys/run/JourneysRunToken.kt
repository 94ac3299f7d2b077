package com.android.studio.ml.journeys.run

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

/** What a project system needs to run journeys (handed to the editor when the project can build them). */
interface JourneysRunToken<P> {
  /** Why the journey [file] of [module] cannot run, or null when it can. */
  fun detectConfigurationIssues(module: Module, file: VirtualFile): String?
}
