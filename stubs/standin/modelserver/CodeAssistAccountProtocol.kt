// Stand-in for the cloud code-assist server's account API, added to the stand-in model server: the caller's
// tiers (POST /v1internal:loadCodeAssist), onboarding to a tier (POST /v1internal:onboardUser), the request
// quota (POST /v1internal:retrieveUserQuota) and the models it may use (POST /v1internal:listModelConfigs). Every account is a free-tier account: onboarding to the free tier
// gives it a managed project, other tiers are refused, and the quota is the free tier's request allowance of
// [CodeAssistProtocol]. Requests must name the signed-in account (`Authorization: Bearer EMAIL`).
package standin.modelserver

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class CodeAssistAccountProtocol private constructor(private val generation: CodeAssistProtocol, private val freeTierRequests: Int) {
  /** The managed project of each onboarded account. */
  private val projects = ConcurrentHashMap<String, String>()

  /**
   * Any non-empty bearer value is taken as the account's name, with no token check, unlike the
   * real Google service, which accepts only valid OAuth access tokens.
   */
  private fun account(request: StandInRequest): String? =
    request.header("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

  private fun freeTier(isDefault: Boolean) = buildJsonObject {
    put("id", FREE_TIER_ID)
    put("name", "Free")
    put("description", "The free tier, with a daily request quota")
    put("isDefault", isDefault)
    put("userDefinedCloudaicompanionProject", false)
    put("usesGcpTos", false)
    put("privacyNotice", buildJsonObject { put("showNotice", true) })
  }

  private fun standardTier() = buildJsonObject {
    put("id", "standard-tier")
    put("name", "Standard")
    put("isDefault", false)
    put("userDefinedCloudaicompanionProject", true)
    put("usesGcpTos", true)
  }

  private fun loadCodeAssist(request: StandInRequest): StandInResponse {
    val account = account(request) ?: return unauthenticated()
    val project = projects[account]
    return StandInResponse.json(buildJsonObject {
      if (project != null) {
        put("currentTier", freeTier(isDefault = true))
        put("cloudaicompanionProject", project)
      }
      put("allowedTiers", buildJsonArray { add(freeTier(isDefault = true)); add(standardTier()) })
    })
  }

  private fun onboardUser(request: StandInRequest): StandInResponse {
    val account = account(request) ?: return unauthenticated()
    val tierId = request.json()["tierId"]?.jsonPrimitive?.content
    if (tierId != FREE_TIER_ID) {
      return error(403, "PERMISSION_DENIED", "The tier $tierId is not available to this account")
    }
    val project = projects.computeIfAbsent(account) { "standin-free-${Integer.toHexString(it.hashCode())}" }
    return StandInResponse.json(buildJsonObject {
      put("cloudaicompanionProject", buildJsonObject { put("id", project); put("name", project) })
    })
  }

  private fun retrieveUserQuota(request: StandInRequest): StandInResponse {
    account(request) ?: return unauthenticated()
    val used = generation.requestCount.coerceAtMost(freeTierRequests)
    return StandInResponse.json(buildJsonObject {
      put("buckets", buildJsonArray {
        add(buildJsonObject {
          put("modelId", "standin-model")
          put("tokenType", "REQUESTS")
          put("remainingAmount", (freeTierRequests - used).toString())
          put("remainingFraction", (freeTierRequests - used).toDouble() / freeTierRequests)
          put("resetTime", java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(1).atStartOfDay().toInstant(java.time.ZoneOffset.UTC).toString())
        })
      })
    })
  }

  private fun listModelConfigs(request: StandInRequest): StandInResponse {
    account(request) ?: return unauthenticated()
    return StandInResponse.json(buildJsonObject {
      put("allowedModelConfigs", buildJsonArray {
        add(buildJsonObject { put("vertexModelId", "standin-model"); put("displayName", "Stand-in model") })
      })
    })
  }

  private fun unauthenticated() = error(401, "UNAUTHENTICATED", "Request had no account credentials")

  private fun error(code: Int, status: String, message: String) =
    StandInResponse.json(
      buildJsonObject { put("error", buildJsonObject { put("code", code); put("status", status); put("message", message) }) },
      code,
    )

  companion object {
    const val FREE_TIER_ID = "free-tier"
    const val LOAD_CODE_ASSIST_PATH = "/v1internal:loadCodeAssist"
    const val ONBOARD_USER_PATH = "/v1internal:onboardUser"
    const val RETRIEVE_USER_QUOTA_PATH = "/v1internal:retrieveUserQuota"
    const val LIST_MODEL_CONFIGS_PATH = "/v1internal:listModelConfigs"

    /** Adds the account routes to [server]; the quota is that of [generation]. */
    fun install(server: ModelServer, generation: CodeAssistProtocol): CodeAssistAccountProtocol {
      val protocol = CodeAssistAccountProtocol(generation, Integer.getInteger(CodeAssistProtocol.FREE_TIER_REQUESTS_PROPERTY, 1000))
      server.addRoute("POST", LOAD_CODE_ASSIST_PATH) { protocol.loadCodeAssist(it) }
      server.addRoute("POST", ONBOARD_USER_PATH) { protocol.onboardUser(it) }
      server.addRoute("POST", RETRIEVE_USER_QUOTA_PATH) { protocol.retrieveUserQuota(it) }
      server.addRoute("POST", LIST_MODEL_CONFIGS_PATH) { protocol.listModelConfigs(it) }
      return protocol
    }
  }
}
