/*
 * Decides whether an agent may read a URL, and builds the prompt that asks the user when it may
 * not. match handles only UrlPermissionRequest, turns the stored state into a UrlPermissionState
 * and returns that state's decision for the requested URL. The nested request class builds the
 * approval message and a list of options. "Allow" and "Cancel" decide for this one request only,
 * while the remaining options first write included or excluded URL patterns into the checker's
 * state and then decide.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import java.net.MalformedURLException
import java.net.URL

/**
 * Permission to read the contents of a URL.
 */
open class UrlPermission(id: String, displayName: String, hint: String = "", icon: ToolIconEnum = ToolIconEnum.WEB) : Permission(id, displayName, hint, icon) {

  override val defaultState: UrlPermissionState = UrlPermissionState()

  override suspend fun match(
    context: PermissionChecker.Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision? {
    // Requests of any other type get null here instead of a decision.
    if (request !is UrlPermissionRequest) return null
    val urlState = state.toUrlPermissionState()
    val decision = urlState.getDecision(request.url)
    return decision
  }

  fun request(url: String): UrlPermissionRequest {
    return UrlPermissionRequest(url)
  }

  class UrlPermissionRequest(
    val url: String,
  ) : AbstractPermissionRequest() {
    override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> {
      return listOf(SharedPermissions.READ_URL_PERMISSION)
    }


    override suspend fun createRequestRationale(context: PermissionChecker.Context): String? {
      // A missing setting, or one that is not a UrlPermissionState, gives no rationale.
      val urlState = context.checker.settings.get(SharedPermissions.READ_URL_PERMISSION)
        .let { it as? UrlPermissionState? }
        ?: return null
      // The first included entry that urlMatches accepts for this URL is the one named in the
      // returned sentence.
      val overriddenUrl = urlState.included.firstOrNull { UrlPermissionState.urlMatches(url, it) }
      return if (overriddenUrl != null) {
        "You've already approved $overriddenUrl, but this URL is not covered by that approval."
      } else {
        null
      }
    }

    override suspend fun getApprovalOptions(
      context: PermissionChecker.Context,
      brief: Boolean,
    ): ApprovalOptions {
      val tool = SharedPermissions.READ_URL_PERMISSION
      // A malformed URL becomes null so the prompt still builds, just without the per-domain
      // option.
      val parsedUrl: URL? = try {
        URL(url)
      } catch (e: MalformedURLException) {
        null
      };
      val domain = parsedUrl?.host
      val project = context.project
      val checker = context.checker
      return ApprovalOptionsImpl(
        project = project,
        request = this,
        permission = tool,
        checker = checker,
        icon = ToolIconEnum.WEB,
        message = buildString {
          // Brief prompts use "also", for when this request is shown next to other requests.
          append(
            if (brief) {
              "The agent also needs permission to read "
            } else {
              "The agent needs your permission to read "
            })
          append("[$url]($url).")
          this.appendRationale(context)
          appendSupervisionExplanation()
          // The closing question appears only in the full prompt.
          if (!brief) {
            append('\n')
            append("Allow agents and tools to read URLs?")
          }
        },
        openReference = { urlString -> navigateToPath(context.project, urlString) },
        options = buildList {
          add(ApprovalOptionImpl(
            "Allow",
            "Allow reading this URL once, but ask again next time",
            true,
          ) {
            PermissionDecision.APPROVED
          })

          add(
            ApprovalOptionImpl(
              "Cancel and do not allow",
              "Don't allow this time, but ask again next time",
            ) {
              PermissionDecision.DENIED
            }
          )

          // domain is non-null only when parsing succeeded, which is why parsedUrl!! below cannot
          // throw.
          if (domain != null) {
            add(ApprovalOptionImpl(
              "Always allow ${domain}",
              "Always allow reading any URL from $domain",
            ) {
              context.checker.updateState(tool) { state ->
                val domainUrl = "${parsedUrl!!.protocol}://$domain"
                val allowList = listOf(domainUrl)
                UrlPermissionState.updateIncludedUrls(state, allowList)
              }
              PermissionDecision.APPROVED
            })
          }

          add(ApprovalOptionImpl(
            "Allow all URLs",
            "Always allow reading any URL",
          ) {
            context.checker.updateState(tool) { state ->
              val allowList = listOf("*")
              UrlPermissionState.updateIncludedUrls(state, allowList)
            }
            PermissionDecision.APPROVED
          })
          // Adds "*" to the excluded list and denies this request as well.
          add(ApprovalOptionImpl(
            "Never allow",
            "Never allow reading any URL",
          ) {
            context.checker.updateState(tool) { state ->
              UrlPermissionState.updateExcludedUrls(state, listOf("*"))
            }
            PermissionDecision.DENIED
          })
        }
      )
    }

    /**
     * trimIndent strips the shared leading spaces, so the description is two flush-left lines: the
     * operation and the URL.
     */
    override fun getSupervisionRequest(): SupervisionRequest {
      return object : SupervisionRequest {
        override suspend fun getPromptDescription(project: Project): String {
          return """
            Operation: Read URL
            URL: $url
          """.trimIndent()
        }
      }
    }

    override fun displayName(): String {
      return "The agent wants permission to read URL $url"
    }
  }
}
