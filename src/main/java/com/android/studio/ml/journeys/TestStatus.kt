package com.android.studio.ml.journeys

/** The state of one journey action in a run. */
enum class TestStatus {
  NONE,
  SCHEDULED,
  LOADING,
  PASSED,
  FAILED,
  SKIPPED,
  CANCELLED,
}
