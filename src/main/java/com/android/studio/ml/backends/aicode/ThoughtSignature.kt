package com.android.studio.ml.backends.aicode

import com.google.protobuf.ByteString
import java.util.Base64

/** The model's thought signatures: base64 text in prompts, bytes on the wire. */
object ThoughtSignature {
  fun toProto(signature: String?): ByteString? =
    signature?.takeIf { it.isNotEmpty() }?.let {
      ByteString.copyFrom(runCatching { Base64.getDecoder().decode(it) }.getOrElse { _ -> it.toByteArray() })
    }

  fun fromProto(signature: ByteString?): String? =
    signature?.takeIf { !it.isEmpty() }?.let { Base64.getEncoder().encodeToString(it.toByteArray()) }
}
