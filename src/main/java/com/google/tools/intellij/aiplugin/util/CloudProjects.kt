package com.google.tools.intellij.aiplugin.util

import com.android.studio.ml.Authenticator
import com.google.cloud.tools.intellij.project.CloudProject

/** The cloud project named [projectId] (none for a blank id), chosen by [email]. */
fun cloudProjectFromProjectId(
  projectId: String?,
  email: String? = Authenticator.current().loggedInUser?.email,
): CloudProject? = projectId?.trim()?.takeIf { it.isNotEmpty() }?.let { CloudProject(it, email) }
