package com.google.cloud.tools.intellij.project

/** A cloud project, by its id, as chosen by the account [googleUsername]. */
data class CloudProject(val projectId: String, val googleUsername: String? = null)
