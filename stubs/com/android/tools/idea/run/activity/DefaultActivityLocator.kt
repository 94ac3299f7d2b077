// Stands in for the Android plug-in's DefaultActivityLocator: picks the activity a module starts
// with, from the manifest's <activity> elements (the first enabled, exported-or-internal one with
// a MAIN action and a LAUNCHER category; else the first with MAIN).
package com.android.tools.idea.run.activity

import org.w3c.dom.Element

object DefaultActivityLocator {
  private const val ANDROID_URI = "http://schemas.android.com/apk/res/android"

  class ActivityWrapper private constructor(private val element: Element) {
    val qualifiedName: String?
      get() = attribute("name")

    val isEnabled: Boolean
      get() = attribute("enabled") != "false"

    private fun attribute(name: String): String? =
      element.getAttributeNS(ANDROID_URI, name).ifEmpty { element.getAttribute("android:$name") }.ifEmpty { null }

    private fun intentValues(child: String): List<String> {
      val filters = element.getElementsByTagName("intent-filter")
      return (0 until filters.length).flatMap { i ->
        val nodes = (filters.item(i) as Element).getElementsByTagName(child)
        (0 until nodes.length).mapNotNull { j ->
          val e = nodes.item(j) as Element
          e.getAttributeNS(ANDROID_URI, "name").ifEmpty { e.getAttribute("android:name") }.ifEmpty { null }
        }
      }
    }

    fun hasAction(action: String): Boolean = action in intentValues("action")

    fun hasCategory(category: String): Boolean = category in intentValues("category")

    companion object {
      @JvmStatic fun get(activity: Element): ActivityWrapper = ActivityWrapper(activity)
    }
  }

  /** The qualified name of the launcher activity among [activities], or null when there is none. */
  @JvmStatic
  fun computeDefaultActivity(activities: List<ActivityWrapper>): String? {
    val enabled = activities.filter { it.isEnabled && it.hasAction("android.intent.action.MAIN") }
    return (enabled.firstOrNull { it.hasCategory("android.intent.category.LAUNCHER") } ?: enabled.firstOrNull())?.qualifiedName
  }
}
