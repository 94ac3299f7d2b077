package com.google.studiobot.agentsdk.tools

/** Values a tool records about its run (counts, sizes) for reporting. */
interface ToolExecutionDataHolder {
  fun get(key: String): Any?

  fun keys(): Set<String>
}

interface MutableToolExecutionDataHolder : ToolExecutionDataHolder {
  fun set(key: String, value: Any)
}

class ToolExecutionDataHolderImpl : MutableToolExecutionDataHolder {
  private val values = java.util.concurrent.ConcurrentHashMap<String, Any>()

  override fun get(key: String): Any? = values[key]

  override fun keys(): Set<String> = values.keys.toSet()

  override fun set(key: String, value: Any) {
    values[key] = value
  }
}

/** A copy of the recorded values. */
fun ToolExecutionDataHolder.snapshot(): Map<String, Any> =
  keys().mapNotNull { key -> get(key)?.let { key to it } }.toMap()
