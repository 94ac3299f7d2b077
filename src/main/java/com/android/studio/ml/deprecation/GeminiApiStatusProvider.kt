package com.android.studio.ml.deprecation

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The current deprecation policy of the assistant's service; features hide or lock themselves
 * when it is [DeprecationPolicy.DeprecationStatus.UNSUPPORTED]. Supported until told otherwise.
 */
@Service(Service.Level.APP)
class GeminiApiStatusProvider {
  private val policy = MutableStateFlow(DeprecationPolicy(DeprecationPolicy.DeprecationStatus.SUPPORTED))

  val deprecationPolicyFlow: StateFlow<DeprecationPolicy> = policy.asStateFlow()

  val currentDeprecationPolicy: DeprecationPolicy get() = policy.value

  fun isServiceSupported(): Boolean = currentDeprecationPolicy.status != DeprecationPolicy.DeprecationStatus.UNSUPPORTED

  /** Takes the policy the service announced. */
  fun updatePolicy(newPolicy: DeprecationPolicy) {
    policy.value = newPolicy
  }

  companion object {
    @JvmStatic fun getInstance(): GeminiApiStatusProvider = ApplicationManager.getApplication().getService(GeminiApiStatusProvider::class.java)
  }
}
