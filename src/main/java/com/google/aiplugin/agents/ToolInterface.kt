package com.google.aiplugin.agents

// The Tool interface itself; Tool.kt (first commit) holds only extension functions on it.

/** A tool that a chat agent can call with arguments of type [T]. */
interface Tool<T> {
  val name: String
}
