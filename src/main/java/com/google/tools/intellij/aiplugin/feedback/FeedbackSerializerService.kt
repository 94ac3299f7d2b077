package com.google.tools.intellij.aiplugin.feedback

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Attachment
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Writes a feedback report the user sent (one JSON object): description, contact, included attachments. */
@Service(Service.Level.APP)
class FeedbackSerializerService {
  fun serializeUserInitiatedReport(attachments: List<Attachment>, description: String, email: String?, consentToContact: Boolean): ByteArray =
    buildJsonObject {
      put("time", java.time.Instant.now().toString())
      put("description", description)
      // The address is only sent when the user agreed to be contacted.
      if (consentToContact && email != null) put("email", email)
      put("consentToContact", consentToContact)
      putJsonArray("attachments") {
        attachments.filter { it.isIncluded }.forEach { attachment ->
          add(buildJsonObject { put("path", attachment.path); put("content", String(attachment.bytes)) })
        }
      }
    }.toString().toByteArray()

  companion object {
    @JvmStatic fun getInstance(): FeedbackSerializerService = service()
  }
}
