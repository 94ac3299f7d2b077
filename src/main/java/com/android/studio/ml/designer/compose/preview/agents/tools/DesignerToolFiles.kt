package com.android.studio.ml.designer.compose.preview.agents.tools

import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.serialization.json.Json

/** The JSON the designer tools answer with. */
internal val JSON = Json { encodeDefaults = true }

/** [path] as a file: absolute paths as they are, others relative to the project folder. */
internal fun resolveProjectFile(project: Project, path: String): File {
  val file = File(path)
  return if (file.isAbsolute) file else File(project.basePath ?: "", path)
}
