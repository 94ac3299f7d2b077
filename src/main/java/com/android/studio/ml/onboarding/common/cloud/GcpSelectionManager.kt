package com.android.studio.ml.onboarding.common.cloud

import com.android.studio.ml.Authenticator.AuthState.Authorized
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.InMemoryProjectIdCache
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcherImpl
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver.UserInfoState
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.cloud.tools.intellij.project.CloudProject
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.enablement.AiPluginApiEnablementService
import com.google.tools.intellij.aiplugin.enablement.AiPluginApiEnablementService.ServiceState
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

@Service(Service.Level.APP)
class GcpSelectionManager(
  private val enablementService: AiPluginApiEnablementService,
  private val settingsProvider: AiPluginSettingsProvider,
  private val aiPluginApi: AiPluginApi,
  private val studioBotFlags: StudioBotFlags,
  private val giasUserTypeFetcher: GiasUserTypeFetcher,
  private val metricsReporter: () -> MetricsReporter,
  private val persister: GiasUserInfoPersister,
  private val ioDispatcher: CoroutineDispatcher,
) {
  private val logger = Logger.getInstance(GcpSelectionManager::class.java)

  /**
   * This no-argument constructor builds the production dependencies. It throws if AiPluginApi is
   * not registered as an application service.
   */
  constructor() : this(
    AiPluginApiEnablementService.Companion.getInstance(),
    AiPluginSettingsProvider.Companion.getInstance(),
    ApplicationManager.getApplication().getService(AiPluginApi::class.java)
      ?: throw RuntimeException(
        "Cannot find service ${AiPluginApi::class.java.name} " +
          "(classloader=${AiPluginApi::class.java.classLoader}, " +
          "client=${ClientId.Companion.getCurrentOrNull()})"
      ),
    StudioBotFlags.getInstance(),
    GiasUserTypeFetcherImpl(),
    { MetricsReporter.getInstance() },
    GiasUserInfoPersister.getInstance(),
    Dispatchers.IO,
  )

  /**
   * This mirrors the persisted project setting and changes only through updateProjectInSettings.
   */
  val selectedProjectId: StateFlow<String> = settingsProvider.caicProjectSettingState

  /**
   * Sets up the selected GCP project for the user.
   *
   * This involves enabling the required API, onboarding the user, and updating the persisted user
   * info. On success the project is also saved in the settings.
   *
   * @param authorizedUser The current authorized user state.
   * @param newProjectToSave The project selected by the user.
   * @return [SetupResult.Success] with the Enterprise user info, or [SetupResult.Failure].
   */
  suspend fun setupProject(
    authorizedUser: Authorized,
    newProjectToSave: CloudProject,
  ): SetupResult {
    val userInfoState =
      GeminiUserResolver.resolveUser(
        authorizedUser,
        studioBotFlags,
        giasUserTypeFetcher,
        metricsReporter(),
        persister,
      )
    val projectId = newProjectToSave.projectId
    val result = setupProject(userInfoState, projectId)
    // Settings are written only on success, and they store the selected CloudProject, not the
    // onboarded project ID.
    if (result is SetupResult.Success) {
      updateProjectInSettings(newProjectToSave)
    }
    return result
  }

  /**
   * Sets up the selected GCP project for the user.
   *
   * This involves enabling the required API, onboarding the user, and updating the persisted user
   * info.
   *
   * @param userInfoState The current state of the user.
   * @param projectId The ID of the project to setup.
   * @return [SetupResult.Success] with the Enterprise user info, or [SetupResult.Failure].
   */
  suspend fun setupProject(userInfoState: UserInfoState?, projectId: String): SetupResult {
    // A null state means the user could not be resolved, so nothing is enabled or onboarded.
    if (userInfoState == null) {
      return SetupResult.Failure(
        OnboardingCommonBundle.message("sml.gias.enterprise.onboard.api.error.message")
      )
    }
    // The auth state is taken from the pre-onboarding state so that the re-resolve below uses the
    // same user.
    val authorizedUser = getAuthorizedUser(userInfoState)

    try {
      withContext(ioDispatcher) {
        // Enabling is skipped when the API is already ENABLED. Both calls run on the IO
        // dispatcher, and any exception from them ends in the generic failure below.
        if (enablementService.serviceState(projectId) != ServiceState.ENABLED) {
          enablementService.enableService(projectId)
        }
      }

      // A Resolved user who is not Enterprise yields no tier, so setup fails before any onboarding
      // request is sent.
      val tierId = getEnterpriseTierId(userInfoState)
      if (tierId == null) {
        return SetupResult.Failure(
          OnboardingCommonBundle.message("sml.gias.enterprise.onboard.api.error.message")
        )
      }

      val onboardResult = onboardUser(projectId, tierId)
      // onboardUser always sets errorMessage when onboardedProjectId is null, so the non-null
      // assertion holds.
      val onboardedProjectId =
        onboardResult.onboardedProjectId
          ?: return SetupResult.Failure(onboardResult.errorMessage!!)

      // Re-resolve to get the new Gemini for Enterprise status and create final record.
      val postOnboardingUserInfoState =
        GeminiUserResolver.resolveUser(
          authorizedUser,
          studioBotFlags,
          giasUserTypeFetcher,
          metricsReporter(),
          persister,
          onboardedProjectId,
        )

      // Onboarding alone is not enough. The re-resolved user must be Enterprise, otherwise the
      // validation error is returned.
      if (
        postOnboardingUserInfoState is UserInfoState.Resolved &&
          postOnboardingUserInfoState.userInfo is GeminiUserInfo.Enterprise
      ) {
        val userInfo = postOnboardingUserInfoState.userInfo
        // The cache is keyed by email and stores the project ID returned by onboarding, which may
        // differ from the requested projectId.
        InMemoryProjectIdCache.getInstance().set(authorizedUser.profileInfo.email, onboardedProjectId)
        return SetupResult.Success(userInfo, onboardedProjectId)
      } else {
        return SetupResult.Failure(
          OnboardingCommonBundle.message("sml.gias.enterprise.validation.error.message")
        )
      }
    } catch (e: Exception) {
      // Any exception is logged with the project ID and falls through to the generic failure
      // result.
      logger.warn("GCP Setup failed for $projectId", e)
    }

    return SetupResult.Failure(
      OnboardingCommonBundle.message("sml.gias.enterprise.onboard.api.error.message")
    )
  }

  /** The result of a GCP project setup operation. */
  sealed class SetupResult {
    /** Setup was successful. */
    data class Success(val userInfo: GeminiUserInfo.Enterprise, val onboardedProjectId: String) :
      SetupResult()

    /** Setup failed with an error message. */
    data class Failure(val errorMessage: String) : SetupResult()
  }

  /**
   * The when is exhaustive over the three UserInfoState cases, so every state yields an Authorized
   * value.
   */
  private fun getAuthorizedUser(authorizedUser: UserInfoState): Authorized {
    return when (authorizedUser) {
      is UserInfoState.UndecidedDasher -> authorizedUser.authState
      is UserInfoState.Resolved -> authorizedUser.userInfo.authorizedUser
      is UserInfoState.EnterpriseOnboardingPending -> authorizedUser.authState
    }
  }

  fun updateProjectInSettings(cloudProject: CloudProject) {
    settingsProvider.updateCaicProject(cloudProject)
  }

  /**
   * Onboards the user to the given project and tier.
   *
   * @param projectId The GCP project ID to onboard to.
   * @param tierId The enterprise tier ID.
   * @return The onboarded project ID if successful, otherwise an error message.
   */
  private suspend fun onboardUser(projectId: String, tierId: String): OnboardResult {
    val request = OnboardUserRequest()
    request.setTierId(tierId)
    request.setCloudaicompanionProject(projectId)

    val onboardUserResponse = aiPluginApi.onboardUser(request)
    val onboardedProjectId =
      onboardUserResponse.cloudaicompanionProject?.id?.takeIf { it.isNotBlank() }

    val errorMessage =
      if (onboardedProjectId == null) {
        // The server's status message is preferred, with the bundled generic error as the
        // fallback.
        onboardUserResponse.status?.displayMessage
          ?: OnboardingCommonBundle.message("sml.gias.enterprise.onboard.api.error.message")
      } else {
        null
      }

    return OnboardResult(onboardedProjectId, errorMessage)
  }

  /**
   * onboardUser always sets exactly one of these two fields.
   */
  private data class OnboardResult(val onboardedProjectId: String?, val errorMessage: String?)

  private fun getEnterpriseTierId(userInfoState: UserInfoState): String? {
    return when (userInfoState) {
      is UserInfoState.UndecidedDasher -> userInfoState.enterpriseTierId
      is UserInfoState.EnterpriseOnboardingPending -> userInfoState.enterpriseTierId
      is UserInfoState.Resolved -> {
        if (userInfoState.userInfo is GeminiUserInfo.Enterprise) {
          userInfoState.userInfo.tierId
        } else {
          null
        }
      }

      else -> null
    }
  }

  companion object {
    /** Gets the singleton instance of the [GcpSelectionManager]. */
    @JvmStatic
    fun getInstance(): GcpSelectionManager {
      // This throws instead of returning null, so callers never handle a missing service.
      return ApplicationManager.getApplication().getService(GcpSelectionManager::class.java)
        ?: throw RuntimeException(
          "Cannot find service ${GcpSelectionManager::class.java.name} " +
            "(classloader=${GcpSelectionManager::class.java.classLoader}, " +
            "client=${ClientId.Companion.getCurrentOrNull()})"
        )
    }
  }
}
