// Stands in for the Android plug-in's ChooseAndroidProjectEntry: an entry of the new-project
// wizard's first page (a list cell, a details pane, and hooks run when the page shows and when
// the user goes on).
package com.android.tools.idea.npw.project

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel

interface ChooseAndroidProjectEntry {
  val canGoForward: State<Boolean>

  @Composable fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean)

  @Composable fun AndroidProjectEntryDetails()

  fun onProceeding(newProjectModuleModel: NewProjectModuleModel, model: NewProjectModel)

  fun onShowing(model: NewProjectModel)
}
