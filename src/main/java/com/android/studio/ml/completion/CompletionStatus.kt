/*
 * Lists each status the completion widget can show, each fixing a status text and a Kind.
 * statusTooltip puts the branding provider's product prefix before that text. icon picks one of
 * four branding icons by Kind, and both look the provider up on each read. Data subclasses build
 * their text from their fields, while toString gives only the class name.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.ProductBrandingProvider
import javax.swing.Icon

/**
 * What the completion status-bar widget shows: whether completions run for the selected file, and
 * if not, why.
 */
sealed class CompletionStatus(
  /** The status line of the widget's popup. */
  val detailedStatus: String,
  private val kind: Kind,
) {
  /**
   * Picks the icon. OFFLINE covers the network, quota and unsupported-version statuses, and
   * IGNORED covers the file-specific ones.
   */
  private enum class Kind { ACTIVE, INACTIVE, IGNORED, OFFLINE }

  /** The widget's tooltip. */
  val statusTooltip: String
    get() = "${ProductBrandingProvider.getInstance().completionStatusProductPrefix}: $detailedStatus"

  /** The widget's icon: active, off, ignored here, or offline. */
  val icon: Icon
    get() {
      // Fetched at each read rather than stored in the status.
      val branding = ProductBrandingProvider.getInstance()
      // This when is exhaustive over Kind, so a new Kind does not compile until it gets an icon.
      return when (kind) {
        Kind.ACTIVE -> branding.statusBarMenuIconActive
        Kind.INACTIVE -> branding.statusBarMenuIconInActive
        Kind.IGNORED -> branding.statusBarMenuIconIgnored
        Kind.OFFLINE -> branding.statusBarMenuIconOffline
      }
    }

  /**
   * The INACTIVE statuses: completion does not run, each for its own fixed reason.
   */
  object NotLoggedIn : CompletionStatus("Not signed in", Kind.INACTIVE)

  object NotAuthorized : CompletionStatus("Not authorized", Kind.INACTIVE)

  object ContextSharingDisabled : CompletionStatus("Code sharing is off for this project", Kind.INACTIVE)

  object CodeCompletionDisabled : CompletionStatus("Code completion is turned off", Kind.INACTIVE)

  /**
   * detailedStatus joins both fields, so "Offline" and "No connection" give "Offline: No
   * connection".
   */
  data class NetworkDown(val message: String, val detailedMessage: String) :
    CompletionStatus("$message: $detailedMessage", Kind.OFFLINE)

  object Indexing : CompletionStatus("Waiting for indexing to finish", Kind.INACTIVE)

  /**
   * A null statusMessage falls back to the default setup text.
   */
  data class OnboardingNotComplete(val statusMessage: String?) :
    CompletionStatus(statusMessage ?: "Finish setting up to use code completion", Kind.INACTIVE)

  data class MissingRequirements(val shortDescription: String) : CompletionStatus(shortDescription, Kind.INACTIVE)

  /**
   * Shown as offline like NetworkDown, with the same "message: detailedMessage" text.
   */
  data class QuotaLimitExceeded(val message: String, val detailedMessage: String) :
    CompletionStatus("$message: $detailedMessage", Kind.OFFLINE)

  object Active : CompletionStatus("Code completion is on", Kind.ACTIVE)

  /**
   * The IGNORED statuses say completion is skipped for this file, not turned off.
   */
  object UnsupportedFileType : CompletionStatus("Code completion does not support this file type", Kind.IGNORED)

  object FileOutsideProject : CompletionStatus("This file is not in the project", Kind.IGNORED)

  object FileInAiexclude : CompletionStatus("This file is excluded by an .aiexclude file", Kind.IGNORED)

  object FileInGitignore : CompletionStatus("This file is ignored by .gitignore", Kind.IGNORED)

  /**
   * A null header falls back to the default text; moreInfoUrl never becomes part of the status
   * text.
   */
  data class GeminiNotWithinSlo(val header: String?, val moreInfoUrl: String?) :
    CompletionStatus(header ?: "This version no longer supports code completion", Kind.OFFLINE)

  /**
   * Data subclasses print only their class name, such as "NetworkDown", without their field
   * values.
   */
  override fun toString(): String = javaClass.simpleName
}
