package com.android.studio.ml

/** A report of code changed in the editor. */
interface SmlCodeReportEvent {
  /** Where the changed code came from. */
  enum class Source { UNKNOWN, TYPING, USER_PASTE, AI_CODE_COMPLETION, AI_CODE_GENERATION, IDE_ACTION, PASTE_FROM_CHAT }
}
