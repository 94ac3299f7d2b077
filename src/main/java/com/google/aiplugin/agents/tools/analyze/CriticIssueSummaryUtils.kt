/*
 * Builds the one-line header over the critic's findings from the counts of added, fixed and
 * remaining issues and the edit's approval status.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.studiobot.agentsdk.tools.CriticIssue

/** The one-line header over the critic's findings. */
object CriticIssueSummaryUtils {
  fun getHeaderText(
    issuesAdded: List<CriticIssue>,
    issuesFixed: List<CriticIssue>,
    issuesStillExisting: List<CriticIssue>,
    approvalStatus: UserApprovalProvider.ApprovalStatus,
  ): String {
    val parts = buildList {
      if (issuesAdded.isNotEmpty()) add("${issuesAdded.size} new")
      if (issuesFixed.isNotEmpty()) add("${issuesFixed.size} fixed")
      if (issuesStillExisting.isNotEmpty()) add("${issuesStillExisting.size} remaining")
    }
    // A rejected edit was not applied, so its counts are phrased as what would have happened.
    val verb = if (approvalStatus == UserApprovalProvider.ApprovalStatus.Rejected) "would have" else "has"
    // Empty groups are left out, e.g. 2 new and 1 remaining on a rejected edit gives "The file
    // would have 2 new, 1 remaining issue(s)"; with all three lists empty the header is "No
    // issues".
    return if (parts.isEmpty()) "No issues" else "The file $verb ${parts.joinToString(", ")} issue(s)"
  }
}
