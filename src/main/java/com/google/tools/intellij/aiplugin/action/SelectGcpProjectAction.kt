/*
 * Lets the user choose a cloud project in a dialog and saves the choice in the plugin settings.
 * The dialog starts from the project id already stored and the signed-in user's email. The action
 * then runs a caller-supplied callback.
 */
package com.google.tools.intellij.aiplugin.action

import com.android.studio.ml.Authenticator
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.cloud.GcpProjectSelector
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.util.cloudProjectFromProjectId
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project

class SelectGcpProjectAction(
  text: String = SmlIjBundle.message("aiplugin.onboarding.gcpProject.select"),
  val afterActionClick: () -> Unit = {},
) : DumbAwareAction(text, null, null) {

  override fun actionPerformed(e: AnActionEvent) {
    selectGcpProject(e.project)
    // The callback runs once the dialog has returned, whether or not a project was picked.
    afterActionClick()
  }

  companion object {

    fun selectGcpProject(project: Project?) {
      val initialProjectId =
        AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings()
      val cloudProject =
        cloudProjectFromProjectId(
          initialProjectId,
          Authenticator.current().loggedInUser?.email,
        )
      val newProject = GcpProjectSelector().showDialog(cloudProject, project)
      // A null result from the dialog leaves the stored project unchanged.
      newProject?.let(AiPluginSettingsProvider.getInstance()::updateCaicProject)
    }
  }
}
