package com.android.studio.ml.metrics

import java.util.UUID

/** The id of this IDE session, the same for all requests until the IDE exits. */
object SessionIdProvider {
  val sessionId: String = UUID.randomUUID().toString()
}
