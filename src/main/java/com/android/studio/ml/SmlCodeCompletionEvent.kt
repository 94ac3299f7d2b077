package com.android.studio.ml

/** An event on a shown code completion. */
interface SmlCodeCompletionEvent {
  /** How an accepted completion was revised afterwards. */
  interface CompletionRevisionInfo {
    /** When the revision was measured. */
    enum class RevisionTrigger {
      CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME,
      TIME_10S_AFTER_ACCEPTANCE,
      TIME_1M_AFTER_ACCEPTANCE,
      TIME_5M_AFTER_ACCEPTANCE,
      TIME_10M_AFTER_ACCEPTANCE,
    }
  }
}
