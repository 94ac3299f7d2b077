/*
 * Each subtype fixes a title and a message, taken from constructor values, from fixed English
 * texts, or (for Generic) from the message bundle. Severity is ERROR unless overridden: Warning
 * forces WARNING, and SlashCommandError takes it from the caller. Actions default to an empty list
 * and help links to null. Only Error and ReappearingError accept actions, and only
 * ReappearingError accepts help links.
 */
package com.android.studio.ml

/** An error shown in the chat in place of, or after, a model response. */
sealed class ModelError {
  abstract val title: String
  abstract val message: String
  /**
   * Actions are plain strings.
   */
  open val actions: List<String> = emptyList()
  open val severity: Severity = Severity.ERROR

  /** Pages that help with the error. */
  open val helpLinks: List<HelpLink>? = null

  enum class Severity { INFO, WARNING, ERROR }

  data class Generic(val causeMessage: String?) : ModelError() {
    override val title: String get() = SmlBundle.message("sml.studiobot.timeline.error.generic.title")
    /**
     * A null cause shows the fixed text. An empty cause is shown as it is, whereas
     * ServerSideRateLimit replaces an empty one.
     */
    override val message: String get() = causeMessage ?: "An unknown error occurred."
  }

  data class Network(override val title: String, override val message: String) : ModelError()

  data object Unauthenticated : ModelError() {
    override val title: String get() = "Sign-in required"
    override val message: String get() = "Sign in to continue."
  }

  data object PermissionDenied : ModelError() {
    override val title: String get() = "Not available"
    override val message: String get() = "This service is not available in your location."
  }

  /** The server refused the request for quota. */
  data class ServerSideRateLimit(val causeMessage: String) : ModelError() {
    override val title: String get() = "Quota reached"
    /**
     * Example: causeMessage "" gives "You have reached your request quota. Try again later."; any
     * other text is shown unchanged.
     */
    override val message: String get() = causeMessage.ifEmpty { "You have reached your request quota. Try again later." }
  }

  /** The client stopped the request because the user reached [cap] requests. */
  data class ClientSideRateLimit(val cap: Int?) : ModelError() {
    override val title: String get() = "Quota reached"
    /**
     * Example: cap = 50 gives "You have reached the limit of 50 requests. Try again later."; a
     * null cap gives the general quota text.
     */
    override val message: String
      get() = if (cap != null) "You have reached the limit of $cap requests. Try again later."
              else "You have reached your request quota. Try again later."
  }

  data class SlashCommandError(override val message: String, override val severity: Severity) : ModelError() {
    /**
     * Has no title of its own, only the message and the severity the caller chose.
     */
    override val title: String get() = ""
  }

  data class Warning(override val title: String, val content: String) : ModelError() {
    override val message: String get() = content
    /**
     * The severity is fixed: it cannot be passed in, and a Warning is never an ERROR.
     */
    override val severity: Severity get() = Severity.WARNING
  }

  data class Error(
    override val title: String,
    override val message: String,
    override val actions: List<String> = emptyList(),
  ) : ModelError()

  /**
   * Carries a delay in minutes next to its actions and help links; nothing in this class reads the
   * delay.
   */
  data class ReappearingError(
    override val title: String,
    override val message: String,
    override val actions: List<String>,
    val reappearDelayMinutes: Long,
    override val helpLinks: List<HelpLink>? = null,
  ) : ModelError()

  data class CitationBlockingError(override val title: String, override val message: String) : ModelError()
}
