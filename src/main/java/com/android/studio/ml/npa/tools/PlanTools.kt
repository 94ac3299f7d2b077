package com.android.studio.ml.npa.tools

import com.intellij.openapi.project.Project
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

/** The import plan of one conversation: `import_plan.json` in its session storage. */
class PlanTools(private val project: Project, private val conversationId: String, root: Path) {
  private val file: Path = root.resolve("import_plan.json")

  fun isEmpty(): Boolean = currentPlan == null

  /** The saved plan (its JSON tree), or null when none was saved. */
  val currentPlan: JsonElement?
    get() = if (file.isRegularFile()) Json.parseToJsonElement(file.readText()) else null
}
