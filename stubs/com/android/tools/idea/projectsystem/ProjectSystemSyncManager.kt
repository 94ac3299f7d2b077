// Stands in for the Android plug-in's ProjectSystemSyncManager: asks the build system to re-read
// the project after build files change. The stand-in IDE runs no build system, so a sync request
// is recorded and ends at once.
package com.android.tools.idea.projectsystem

import java.util.concurrent.CompletableFuture

class ProjectSystemSyncManager {
  enum class SyncReason {
    PROJECT_LOADED,
    PROJECT_MODIFIED,
    PROJECT_DEPENDENCY_UPDATED,
    USER_REQUEST,
  }

  enum class SyncResult {
    SUCCESS,
    SKIPPED,
  }

  @Volatile var lastSyncReason: SyncReason? = null
    private set

  fun requestSyncProject(reason: SyncReason): CompletableFuture<SyncResult> {
    lastSyncReason = reason
    return CompletableFuture.completedFuture(SyncResult.SKIPPED)
  }
}
