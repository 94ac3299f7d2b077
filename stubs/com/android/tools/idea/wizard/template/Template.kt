// Stands in for the Android plug-in's wizard Template: a new-project template, known by name.
package com.android.tools.idea.wizard.template

interface Template {
  val name: String

  /** The template that adds no activity. */
  object NoActivity : Template {
    override val name: String = "No Activity"
  }
}
