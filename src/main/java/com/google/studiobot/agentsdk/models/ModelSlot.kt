package com.google.studiobot.agentsdk.models

/** The roles a model set fills with models: a fast model and a thinking one. */
enum class ModelSlot {
  Fast,
  Thinking;

  companion object {
    /** The slot named [name], or null. */
    fun find(name: String): ModelSlot? = entries.firstOrNull { it.name == name }
  }
}
