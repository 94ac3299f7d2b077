package com.google.cloud.tools.intellij.hats

import java.time.Instant
import java.util.SortedSet

/** What the survey prompt remembers: the days the user acted on, when the next survey may come, the opt-in. */
interface HatsStoreBase {
  var dailyActionTimestamps: SortedSet<Instant>

  var nextSurveyPermittedTimestamp: Instant

  /** Whether the user agreed to be asked to take surveys. */
  val isOptedIn: Boolean
}
