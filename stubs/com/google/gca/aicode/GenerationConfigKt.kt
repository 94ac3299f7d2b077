// Stand-in for the code-assist server protocol's com.google.gca.aicode.GenerationConfigKt message builders: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

/** Builders of the messages nested in [GenerationConfig]. */
object GenerationConfigKt {
  fun thinkingConfig(block: GenerationConfig.ThinkingConfig.() -> Unit): GenerationConfig.ThinkingConfig =
    GenerationConfig.ThinkingConfig().apply(block)
}

fun thinkingConfig(block: GenerationConfig.ThinkingConfig.() -> Unit): GenerationConfig.ThinkingConfig = GenerationConfigKt.thinkingConfig(block)
