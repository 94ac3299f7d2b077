package com.android.studio.ml.aida

/** The request limits of the first-party server for this client. */
data class RateLimits(val completionsPerHour: Int)

/** The limits in force: a setting (system property `aida.completionsPerHour`, default 1000). */
val rateLimits: RateLimits
  get() = RateLimits(Integer.getInteger("aida.completionsPerHour", 1000))
