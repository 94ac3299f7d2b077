// Stands in for the Android plug-in's BuildOutputParserUtils: reads the Gradle task path out of a
// build event id such as "[12:34] > [Task :app:compileDebugKotlin]".
package com.android.tools.idea.gradle.project.build.output

object BuildOutputParserUtils {
  private val TASK = Regex("""\[Task (:[^\]\s]*)\]|> Task (:\S+)""")

  @JvmStatic
  fun extractTaskNameFromId(id: Any): String? {
    val match = TASK.find(id.toString()) ?: return null
    return match.groupValues[1].ifEmpty { match.groupValues[2] }
  }
}
