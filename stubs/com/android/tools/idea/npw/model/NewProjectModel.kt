// Stands in for the Android plug-in's new-project wizard models (NewProjectModel,
// NewProjectModuleModel): the values the wizard's steps fill in for the project to create.
package com.android.tools.idea.npw.model

import com.android.tools.idea.observable.core.ObjectValueProperty
import com.android.tools.idea.observable.core.OptionalValueProperty
import com.android.tools.idea.observable.core.StringValueProperty
import com.android.tools.idea.wizard.template.Template
import com.intellij.openapi.vfs.VirtualFile

class NewProjectModel {
  val applicationName = StringValueProperty("My Application")
  val packageName = StringValueProperty("com.example.myapplication")
  /** Set when the project is made from an existing app of another platform. */
  val importSourcePath = StringValueProperty()
  val sourceProjectType = ObjectValueProperty(SourceProjectType.UNKNOWN)
  /** The text shown for the AI step, and the prompt the agent gets. */
  val displayText = StringValueProperty()
  val prompt = StringValueProperty()
  val modelId = StringValueProperty()
  val imageAttachments = ObjectValueProperty<List<VirtualFile>>(emptyList())
  /** The skills the user attached for the agent (the wizard stores them as given). */
  val userSkillDirectories = ObjectValueProperty<List<Any>>(emptyList())
}

class NewProjectModuleModel {
  val newRenderTemplate = OptionalValueProperty<Template>()
}
