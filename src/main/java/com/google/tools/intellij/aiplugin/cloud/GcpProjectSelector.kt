package com.google.tools.intellij.aiplugin.cloud

import com.android.studio.ml.Authenticator
import com.google.cloud.tools.intellij.project.CloudProject
import com.google.tools.intellij.aiplugin.util.cloudProjectFromProjectId
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/** Asks the signed-in user for the cloud project to use (by its id). */
class GcpProjectSelector {
  /** The chosen project, or null when the user cancelled (or is not signed in). */
  fun showDialog(initial: CloudProject?, project: Project?): CloudProject? {
    val email = Authenticator.current().loggedInUser?.email ?: return null
    val id = Messages.showInputDialog(project, "Cloud project ID for $email:", "Select Cloud Project", null, initial?.projectId)
    return cloudProjectFromProjectId(id, email)
  }
}
