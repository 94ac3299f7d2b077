// Stand-in for the IntelliJ Platform's com.intellij.ui.IdeUICustomization: the IDE's wording of project-related
// texts.
package com.intellij.ui

open class IdeUICustomization {
  private val projectMessages = mapOf(
    "configurable.current.project.tooltip" to "This setting applies to the current project only",
  )

  /** The IDE's text for [key] (the key itself when it has none). */
  fun projectMessage(key: String, vararg params: Any): String = projectMessages[key] ?: key

  companion object {
    private val instance = IdeUICustomization()

    @JvmStatic fun getInstance(): IdeUICustomization = instance
  }
}
