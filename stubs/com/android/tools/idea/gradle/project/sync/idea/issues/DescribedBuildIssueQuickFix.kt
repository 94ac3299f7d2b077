// Stands in for the Android plug-in's DescribedBuildIssueQuickFix: a quick fix offered for a build
// issue, with an id, a description, and the action it runs.
package com.android.tools.idea.gradle.project.sync.idea.issues

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

interface DescribedBuildIssueQuickFix {
  val id: String
  val description: String

  fun runQuickFix(project: Project, dataContext: DataContext): CompletableFuture<*>
}
