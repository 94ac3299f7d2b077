package com.android.studio.ml

/** A usage event: a file was kept from the assistant by an exclude file or by lying outside the project. */
class AiExcludeEvent {
  override fun toString(): String = "AiExcludeEvent"
}
