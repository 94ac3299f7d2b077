package com.google.tools.intellij.aiplugin.util

import com.android.studio.ml.HelpLink
import com.android.studio.ml.Status
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// What the cloud code-assist server's error answers carry (google.rpc status details: ErrorInfo, Help).

private fun GoogleJsonResponseException.detailsOfType(type: String): List<JsonObject> =
  details?.details.orEmpty().filter { (it["@type"] as? JsonPrimitive)?.contentOrNull?.endsWith(type) == true }

/** The error's status: the one the server named, else the one its HTTP code stands for. */
fun GoogleJsonResponseException.status(): Status =
  details?.status?.let { name -> Status.entries.firstOrNull { it.name == name } }
    ?: when (statusCode) {
      400 -> Status.INVALID_ARGUMENT
      401 -> Status.UNAUTHENTICATED
      403 -> Status.PERMISSION_DENIED
      404 -> Status.NOT_FOUND
      409 -> Status.ABORTED
      429 -> Status.RESOURCE_EXHAUSTED
      499 -> Status.CANCELLED
      500 -> Status.INTERNAL
      501 -> Status.UNIMPLEMENTED
      503 -> Status.UNAVAILABLE
      504 -> Status.DEADLINE_EXCEEDED
      else -> Status.UNKNOWN
    }

/** The server's message. */
fun GoogleJsonResponseException.getMessage(): String? = details?.message?.takeIf { it.isNotBlank() }

/** The reason code of the error's ErrorInfo (e.g. SERVICE_DISABLED). */
fun GoogleJsonResponseException.getReason(): String? =
  detailsOfType("google.rpc.ErrorInfo").firstNotNullOfOrNull { it["reason"]?.jsonPrimitive?.contentOrNull }

/** The reason code of the error's ErrorInfo, as a property. */
val GoogleJsonResponseException.reason: String? @JvmName("reasonOf") get() = getReason()

/** What the server took the user's prompt to ask (ErrorInfo metadata `detectedIntent`), when it refused to answer it. */
val GoogleJsonResponseException.detectedIntent: String? get() = getErrorInfoMetadata()?.get("detectedIntent") as? String

/** The metadata of the error's ErrorInfo. */
fun GoogleJsonResponseException.getErrorInfoMetadata(): Map<String, Any?>? =
  detailsOfType("google.rpc.ErrorInfo").firstNotNullOfOrNull { info ->
    (info["metadata"] as? JsonObject)?.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull }
  }

/** The pages the error's Help details link to. */
val GoogleJsonResponseException.helpLinks: List<HelpLink>
  get() = detailsOfType("google.rpc.Help").flatMap { help ->
    (help["links"]?.jsonArray ?: emptyList()).mapNotNull { link ->
      val url = link.jsonObject["url"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
      HelpLink(link.jsonObject["description"]?.jsonPrimitive?.contentOrNull.orEmpty(), url)
    }
  }

/** Whether the server's message is meant for the user (a client error with a message). */
fun GoogleJsonResponseException.shouldDisplayMessage(): Boolean = statusCode in 400..499 && getMessage() != null

/** The server's message as Markdown, each help link appended (named [learnMoreText] when it has no description). */
fun GoogleJsonResponseException.formatMessageAsMarkdown(learnMoreText: String): String? {
  val message = getMessage()?.trim() ?: return null
  return buildString {
    append(message)
    helpLinks.forEach { append(" [${it.description.ifBlank { learnMoreText }}](${it.url})") }
  }
}
