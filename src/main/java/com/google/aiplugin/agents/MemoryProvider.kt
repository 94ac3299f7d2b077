package com.google.aiplugin.agents

/** Gives the agent what it remembers across sessions, as prompt text. */
interface MemoryProvider {
  fun getMemoryPrompt(context: InvocationContext): String
}
