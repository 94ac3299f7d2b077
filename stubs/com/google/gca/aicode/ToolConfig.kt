// Stand-in for the code-assist server protocol's com.google.gca.aicode.ToolConfig message and its builder `toolConfig { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

@Serializable
class ToolConfig {
  var functionCallingConfig: FunctionCallingConfig? = null
}

fun toolConfig(block: ToolConfig.() -> Unit): ToolConfig = ToolConfig().apply(block)
