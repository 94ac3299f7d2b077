// Stand-in for the cloud code-assist API's IDEContext message: the current file and what else the IDE sends along.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class IDEContext {
  var currentFile: File? = null
  var rules: List<Rule>? = null
  var recentUserActions: List<RecentUserAction>? = null
  var otherFiles: List<File>? = null
  /** The remote repositories of the workspace. */
  var remoteRepositories: List<String>? = null
}
