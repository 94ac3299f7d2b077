package com.google.studiobot.agentsdk.models

/** The id of a [ModelSet]. */
data class ModelSetId(val value: String) {
  override fun toString(): String = value

  companion object {
    /** The id written as [text], or null when it is blank. */
    fun parseOrNull(text: String): ModelSetId? = text.trim().takeIf { it.isNotEmpty() }?.let(::ModelSetId)
  }
}
