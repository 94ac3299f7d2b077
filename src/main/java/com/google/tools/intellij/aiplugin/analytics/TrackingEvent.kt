package com.google.tools.intellij.aiplugin.analytics

import com.google.api.client.http.HttpHeaders

/** What usage events take from the server's answers. */
object TrackingEvent {
  /** The trace id the server gave its answer (header `x-cloudaicompanion-trace-id`), if any. */
  fun getTraceId(headers: HttpHeaders): String? = headers.getFirstHeaderStringValue("x-cloudaicompanion-trace-id")
}
