/*
 * Turns failures from AI requests into ModelError values for the UI, and later turns the action
 * keys stored in those errors back into IDE actions. convertExceptionToModelError sorts exceptions
 * by type, and sends status-bearing ones through getModelErrorForStatus, which picks the message
 * and action keys per Status and, for JSON errors, per server-supplied reason. Action keys are
 * ErrorActionKey names, optionally followed by "|"-separated data that convertKeysToActions
 * parses. Many branches call userDefinedProjectUsed, which reads the feature flag and user tier
 * services on each call, so the same exception can map to different text and actions as tier state
 * changes.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.action.ConfigureStudioBotAction
import com.android.studio.ml.action.OpenDocumentationAction
import com.android.studio.ml.action.SubmitFeedbackAction
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.tools.intellij.aiplugin.SmlIjBundle.message
import com.google.tools.intellij.aiplugin.action.EnableApiAction
import com.google.tools.intellij.aiplugin.action.LoginAction
import com.google.tools.intellij.aiplugin.action.SelectGcpProjectAction
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.network.NetworkStatusService
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.util.formatMessageAsMarkdown
import com.google.tools.intellij.aiplugin.util.getCurrentProject
import com.google.tools.intellij.aiplugin.util.getErrorInfoMetadata
import com.google.tools.intellij.aiplugin.util.helpLinks
import com.google.tools.intellij.aiplugin.util.getMessage
import com.google.tools.intellij.aiplugin.util.getReason
import com.google.tools.intellij.aiplugin.util.shouldDisplayMessage
import com.google.tools.intellij.aiplugin.util.status
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.jetbrains.annotations.VisibleForTesting

/**
 * Holds no mutable state; every tier-dependent decision re-reads services at call time, so results
 * are not cached between calls.
 */
class AiPluginErrorHandler : ErrorHandler {
  private val learnMoreVpcUrl = "http://developers.google.com/gemini-code-assist/ui/vpc-sc"
  /**
   * Returned by getReappearDelayMinutes only for the CompleteCode source; every other source gets
   * 0.
   */
  private val reappearDelayMinutesForCompleteCode = 1440L // 1 day

  override fun convertExceptionToModelError(
    t: Throwable,
    errorSource: ErrorHandler.ErrorSource,
  ): ModelError? {
    // Computed once so every reappearing branch below shares the same delay; the citation, diff
    // and network branches do not use it.
    val reappearDelayMinutes = getReappearDelayMinutes(errorSource)
    return when (t) {
      is StatusRuntimeException -> {
        // No JSON error is passed, so reason-based branches (INVALID_ARGUMENT, PERMISSION_DENIED)
        // see a null reason and take their generic case.
        getModelErrorForStatus(t.status, reappearDelayMinutes)
      }

      is GoogleJsonResponseException -> {
        // Passing the exception lets getModelErrorForStatus read the server reason, ErrorInfo
        // metadata and help links.
        val error = getModelErrorForStatus(t.status(), reappearDelayMinutes, t)
        // The server text is used only when shouldDisplayMessage allows it, and is formatted as
        // markdown with the bundle's learn-more label.
        val cleanedServerMessage =
          t.takeIf { it.shouldDisplayMessage() }?.formatMessageAsMarkdown(
            SmlIjBundle.message("aiplugin.error.action.learnMore.text")
          )
        // A non-blank server message replaces the status-derived text and brings its help links,
        // while the title and action keys stay. When the status maps to null (CANCELLED), copy is
        // never called and the whole result is null even if the server sent a message.
        if (!cleanedServerMessage.isNullOrBlank()) {
          error?.copy(
            message = cleanedServerMessage,
            helpLinks = t.helpLinks,
          )
        } else {
          error
        }
      }

      is EmptySuggestionException ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("ai.companion.code.generation.error.empty.suggestion.text"),
          listOf(),
          reappearDelayMinutes
        )

      is CitationBlockingException ->
        ModelError.CitationBlockingError(
          SmlIjBundle.message("aiplugin.product.name"),
          SmlIjBundle.message("ai.companion.code.generation.error.citation.block.text"),
        )

      is MissingFileChangeException ->
        ModelError.Error(
          SmlIjBundle.message("aiplugin.product.name"),
          SmlIjBundle.message("ai.companion.code.generation.error.diff.block.text"),
        )

      is SocketTimeoutException,
      is UnknownHostException,
      is SocketException -> {
        // The network error is also recorded in NetworkStatusService as a side effect. The cast
        // holds because all three matched types are Exception subclasses.
        ModelError.Network(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.network.text")
        ).also {
          service<NetworkStatusService>()
            .setNetworkStatusToError(t as Exception)
        }
      }

      else ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          getFallbackErrorMessageForSource(errorSource, t.message),
          listOf(
            ErrorActionKey.SubmitFeedback.name
          ),
          reappearDelayMinutes
        )
    }
  }

  /**
   * Unknown keys, and keys whose action cannot be built, are dropped by mapNotNull, so the result
   * can be shorter than the input but keeps its order.
   */
  @Suppress("DialogTitleCapitalization")
  override fun convertKeysToActions(keys: List<String>): List<AnAction> =
    keys.mapNotNull { key ->
      // Get only the error search term (e.g., "LogIn" from "LogIn|...")
      val errorSearchTermName = key.substringBefore("|")

      // Only the text before the first "|" picks the branch; the rest of the key matters only to
      // VerifyAccount.
      when (errorSearchTermName) {
        ErrorActionKey.LogIn.name -> LoginAction()
        ErrorActionKey.LearnMoreVpc.name -> OpenDocumentationAction(learnMoreVpcUrl, message("aiplugin.error.action.learnMore.text"))
        // Yields no action when the branding provider reports an empty documentation URL.
        ErrorActionKey.OpenDocumentation.name -> ProductBrandingProvider
          .getInstance()
          .documentationUrl.takeIf { it.isNotEmpty() }
          ?.let { OpenDocumentationAction(it) }
        ErrorActionKey.OpenFaq.name -> {
          OpenDocumentationAction(
            "https://developers.google.com/gemini-code-assist/ui/faqs",
          )
        }
        ErrorActionKey.SelectProject.name -> SelectGcpProjectAction()
        ErrorActionKey.EnableApi.name -> EnableApiAction()
        // Dropped when no current project can be found, since the configuration action needs one.
        ErrorActionKey.OpenConfiguration.name -> getCurrentProject()?.let { ConfigureStudioBotAction(it) }
        ErrorActionKey.SubmitFeedback.name -> SubmitFeedbackAction()
        ErrorActionKey.SubmitDiffFeedback.name ->
          SubmitFeedbackAction(
            SmlIjBundle.message("aiplugin.feedback.dialog.description.prefix.diff.error")
          )
        ErrorActionKey.SwitchAccount.name -> LoginAction(
          message("aiplugin.onboarding.gcpProject.switchAccount")
        )

        ErrorActionKey.VerifyAccount.name -> {
          // With limit 3 the link text may itself contain "|". For example, "VerifyAccount|U|T|x"
          // splits into "VerifyAccount", "U" and "T|x".
          val parts = key.split("|", limit = 3)
          if (parts.size == 3) {
            OpenDocumentationAction(parts[1], parts[2])
          } else {
            // A bare "VerifyAccount" key splits into one part and produces no action.
            null
          }
        }
        else -> null
      }
    }

  /** Returns a ModelError based on the status code of the exception. */
  private fun getModelErrorForStatus(
    status: Status,
    reappearDelayMinutes: Long,
    error: GoogleJsonResponseException? = null,
  ) =
    when (status) {
      // Most statuses map to a ReappearingError offering SubmitFeedback. They differ only in the
      // bundle message, apart from the branches commented below.
      Status.ABORTED ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.aborted.text"),
          listOf(
            ErrorActionKey.SubmitFeedback.name
          ),
          reappearDelayMinutes
        )
      Status.ALREADY_EXISTS ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.already.exists.text"),
          listOf(
            ErrorActionKey.SubmitFeedback.name
          ),
          reappearDelayMinutes
        )

      // A cancelled request maps to null, so the caller shows no error at all.
      Status.CANCELLED -> null

      Status.CLIENT_SIDE_RATE_LIMIT ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.client.side.rate.limit.text"),
          listOf(
            ErrorActionKey.SubmitFeedback.name
          ),
          reappearDelayMinutes
        )

      Status.DATA_LOSS ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.data.loss.text"),
          listOf(
            ErrorActionKey.SubmitFeedback.name
          ),
          reappearDelayMinutes
        )

      Status.DEADLINE_EXCEEDED ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.deadline.exceeded.text"),
          listOf(
            ErrorActionKey.SubmitFeedback.name
          ),
          reappearDelayMinutes
        )

      // filterByUserTier removes only SelectProject and EnableApi, so both keys listed here pass
      // through for every tier.
      Status.FAILED_PRECONDITION ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.failed.precondition.text"),
          filterByUserTier(
            listOf(
              ErrorActionKey.OpenConfiguration.name,
              ErrorActionKey.SubmitFeedback.name
            )
          ),
          reappearDelayMinutes
        )

      // Internal errors offer the user no actions.
      Status.INTERNAL ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.internal.text"),
          listOf(),
          reappearDelayMinutes
        )

      Status.INVALID_ARGUMENT -> {
        // The reason is null for StatusRuntimeException input, which falls through to the generic
        // invalid-argument message.
        val reason = error?.getReason()
        // This reason offers SelectProject without filterByUserTier, so managed-project users also
        // see it.
        if (reason == "USER_PROJECT_DENIED") {
          ModelError.ReappearingError(
            message("aiplugin.error.title.text"),
            message("aiplugin.error.permission.denied.project.not.found.or.deleted"),
            listOf(
              ErrorActionKey.SelectProject.name
            ),
            reappearDelayMinutes
          )
        } else if (reason == "TOTAL_INPUT_TOKEN_COUNT_EXCEEDED") {
          // An oversized request offers no actions, since retrying the same input would fail
          // again.
          ModelError.ReappearingError(
            message("aiplugin.error.title.text"),
            message("aiplugin.error.token.count.exceeded.text"),
            listOf(),
            reappearDelayMinutes
          )
        } else {
          ModelError.ReappearingError(
            message("aiplugin.error.title.text"),
            message("aiplugin.error.invalid.argument.text"),
            listOf(
              ErrorActionKey.SubmitFeedback.name
            ),
            reappearDelayMinutes
          )
        }
      }

      Status.NOT_FOUND ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.not.found.text"),
          listOf(
            ErrorActionKey.SubmitFeedback.name
          ),
          reappearDelayMinutes
        )

      Status.OUT_OF_RANGE ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.out.of.range.text"),
          listOf(
            ErrorActionKey.SubmitFeedback.name
          ),
          reappearDelayMinutes
        )

      Status.PERMISSION_DENIED -> {
        // The reason picks the branch. In several cases both the text (via
        // forUserDefinedProjectsOnly) and the action list depend on userDefinedProjectUsed, which
        // is checked separately for each.
        when (error?.getReason()) {
          "USER_PROJECT_DENIED",
          "IAM_PERMISSION_DENIED" ->
            ModelError.ReappearingError(
              message("aiplugin.error.title.text"),
              message("aiplugin.error.permission.denied.user.lacking.permissions.text")
                .forUserDefinedProjectsOnly(),
              if (userDefinedProjectUsed()) {
                // User-defined projects can pick another project or read the docs; managed-project
                // users only get feedback.
                listOf(
                  ErrorActionKey.SelectProject.name,
                  ErrorActionKey.OpenDocumentation.name,
                )
              } else {
                listOf(
                  ErrorActionKey.SubmitFeedback.name
                )
              },
              reappearDelayMinutes
            )
          "SERVICE_DISABLED" ->
            ModelError.ReappearingError(
              message("aiplugin.error.title.text"),
              message("aiplugin.error.permission.denied.service.disabled.text")
                .forUserDefinedProjectsOnly(),
              if (userDefinedProjectUsed()) {
                // EnableApi comes first here because the reason says the service is disabled on
                // the user's own project.
                listOf(
                  ErrorActionKey.EnableApi.name,
                  ErrorActionKey.SelectProject.name,
                  ErrorActionKey.OpenDocumentation.name,
                )
              } else {
                listOf(
                  ErrorActionKey.SubmitFeedback.name,
                )
              },
              reappearDelayMinutes
            )
          "SECURITY_POLICY_VIOLATED" ->
            ModelError.ReappearingError(
              message("aiplugin.error.title.text"),
              message("aiplugin.error.permission.denied.security.policy.violated.text"),
              filterByUserTier(listOf(ErrorActionKey.LearnMoreVpc.name)),
              reappearDelayMinutes
            )
          "SUBSCRIPTION_REQUIRED" ->
            ModelError.ReappearingError(
              message(
                "aiplugin.notification.access.restricted.notification.title",
                SmlIjBundle.message("aiplugin.product.name"),
              ),
              message(
                "aiplugin.notification.access.restricted.notification.message.fallback",
              ),
              listOf(),
              reappearDelayMinutes
            )

          "sslRequired" ->
            ModelError.ReappearingError(
              message("aiplugin.error.title.text"),
              message("aiplugin.error.permission.denied.ssl.required.text"),
              filterByUserTier(listOf(ErrorActionKey.OpenConfiguration.name)),
              reappearDelayMinutes
            )

          "VALIDATION_REQUIRED" -> {
            // ErrorInfo metadata from the server drives the verification link, with help links as
            // a fallback.
            val metadata = error?.getErrorInfoMetadata()
            // Prefers a string "validation_url" in the metadata, then the first help link's URL. A
            // non-string metadata value is ignored by the safe cast.
            val url =
              metadata?.get("validation_url") as? String ?: error?.helpLinks?.firstOrNull()?.url
            // Resolved in the same order as the URL, ending with a literal default, so the link
            // text is never null.
            val urlLinkText =
              metadata?.get("validation_url_link_text") as? String
                ?: error?.helpLinks?.firstOrNull()?.description ?: "Verify your account"

            // This prefix equals the VerifyAccount key name plus the separator, so
            // convertKeysToActions routes the combined key to its VerifyAccount branch.
            val vpcPrefix = "VerifyAccount|"

            val actions = mutableListOf<String>()
            if (url != null) {
              // Builds a three-part key such as "VerifyAccount|U|T", which convertKeysToActions
              // splits back into the URL and link text.
              actions.add("$vpcPrefix$url|$urlLinkText")
            } else {
              // Without a URL only the bare key is stored, and convertKeysToActions turns it into
              // no action.
              actions.add(ErrorActionKey.VerifyAccount.name)
            }
            // SwitchAccount is always offered after the verification entry, whether or not a URL
            // was found.
            actions.add(ErrorActionKey.SwitchAccount.name)

            // The server's own message is shown when present. Trailing periods are trimmed, for
            // example "Verify your account.." becomes "Verify your account".
            val errorText = error?.getMessage() ?: message("aiplugin.error.permission.denied.text")
            ModelError.ReappearingError(
              message("aiplugin.error.title.text"),
              errorText.trimEnd('.'),
              actions,
              reappearDelayMinutes
            )
          }
          else -> {
            // Any other permission reason, including none, gets the generic permission message and
            // the same actions as SERVICE_DISABLED.
            ModelError.ReappearingError(
              message("aiplugin.error.title.text"),
              message("aiplugin.error.permission.denied.text")
                .forUserDefinedProjectsOnly(),
              if (userDefinedProjectUsed()) {
                listOf(
                  ErrorActionKey.EnableApi.name,
                  ErrorActionKey.SelectProject.name,
                  ErrorActionKey.OpenDocumentation.name,
                )
              } else {
                listOf(
                  ErrorActionKey.SubmitFeedback.name
                )
              },
              reappearDelayMinutes
            )
          }
        }
      }

      // Both the message and the action depend on the tier: user-defined projects get
      // documentation, and managed projects get the FAQ.
      Status.RESOURCE_EXHAUSTED ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          if (userDefinedProjectUsed()) {
            message("aiplugin.error.resource.exhausted.text.userDefinedProject")
          } else {
            message("aiplugin.error.resource.exhausted.text.managedProject")
          },
          if (userDefinedProjectUsed()) {
            listOf(
              ErrorActionKey.OpenDocumentation.name,
            )
          } else {
            listOf(ErrorActionKey.OpenFaq.name)
          },
          reappearDelayMinutes
        )

      // Only authentication failures offer LogIn.
      Status.UNAUTHENTICATED ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.unauthenticated.text"),
          listOf(
            ErrorActionKey.LogIn.name
          ),
          reappearDelayMinutes
        )

      Status.UNAVAILABLE ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.unavailable.text"),
          listOf(
            ErrorActionKey.SubmitFeedback.name
          ),
          reappearDelayMinutes
        )

      Status.UNIMPLEMENTED ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.unimplemented.text"),
          listOf(
            ErrorActionKey.SubmitFeedback.name
          ),
          reappearDelayMinutes
        )

      Status.UNKNOWN ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message(
            "aiplugin.error.unknown.text",
          ),
          listOf(
            ErrorActionKey.SubmitFeedback.name
          ),
          reappearDelayMinutes
        )

      else ->
        ModelError.ReappearingError(
          message("aiplugin.error.title.text"),
          message("aiplugin.error.network.text"),
          listOf(),
          reappearDelayMinutes
        )
    }

  /**
   * Only code completion errors wait before reappearing; a zero delay lets errors from other
   * sources show again immediately.
   */
  private fun getReappearDelayMinutes(errorSource: ErrorHandler.ErrorSource): Long {
    return if (errorSource == ErrorHandler.ErrorSource.CompleteCode) {
      reappearDelayMinutesForCompleteCode
    } else {
      0L
    }
  }

  /** Filter out actions that are not applicable for managed project experience. */
  @VisibleForTesting
  fun filterByUserTier(actionKeyNames: List<String>): List<String> {
    // Managed-project users cannot select a project or enable an API, so those two keys are
    // removed. For example, [SelectProject, OpenConfiguration] becomes [OpenConfiguration].
    return if (!userDefinedProjectUsed()) {
      actionKeyNames.filterNot { it == ErrorActionKey.SelectProject.name || it == ErrorActionKey.EnableApi.name }
    } else {
      actionKeyNames
    }
  }

  private fun userDefinedProjectUsed(): Boolean {
    val featureFlagsService = service<FeatureFlagsService>()
    // With tier-aware onboarding off, every user counts as having a user-defined project, so
    // managed-project texts and filtering never apply.
    if (!featureFlagsService.tierAwareOnboardingEnabled()) {
      return true
    }

    // A Ready state checks the current tier, and an OnboardingCall state checks the tier being
    // onboarded. "== true" treats a null flag as false, and any other state also counts as
    // managed.
    return when (val userTierState = service<UserTierService>().currentState.value) {
      is UserTierService.State.Ready -> userTierState.currentUserTier.userDefinedCloudaicompanionProject == true
      is UserTierService.State.OnboardingCall -> userTierState.tierToOnboard.userDefinedCloudaicompanionProject == true
      else -> false
    }
  }

  /**
   * For managed projects the whole message is replaced by the managed-project text, not appended
   * to it.
   */
  private fun String.forUserDefinedProjectsOnly() =
    if (userDefinedProjectUsed()) {
      this
    } else {
      message("aiplugin.error.for.managed.project")
    }

  /**
   * Returns a fallback error message for the given error source and error message.
   *
   * @param source The error source.
   * @param errorMessage The error message.
   * @return The fallback error message.
   */
  private fun getFallbackErrorMessageForSource(source: ErrorHandler.ErrorSource, errorMessage: String?) =
    if (source == ErrorHandler.ErrorSource.Onboarding) {
      // Onboarding failures always show the onboarding text and ignore the exception's own
      // message.
      message("aiplugin.error.onboarding.text")
    } else {
      // Other sources show the raw exception message, or the unknown-error text when it is null.
      errorMessage ?: message("aiplugin.error.unknown.text")
    }

  /**
   * The names of these constants are stored as strings in ModelError action lists and matched by
   * name in convertKeysToActions, so renaming one changes the key that the two methods must agree
   * on.
   */
  enum class ErrorActionKey {
    EnableApi,
    SubmitFeedback,
    OpenConfiguration,
    OpenDocumentation,
    OpenFaq,
    SelectProject,
    LogIn,
    LearnMoreVpc,
    SubmitDiffFeedback,
    VerifyAccount,
    SwitchAccount,
  }
}
