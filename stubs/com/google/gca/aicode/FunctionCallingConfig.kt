// Stand-in for the code-assist server protocol's com.google.gca.aicode.FunctionCallingConfig message and its builder `functionCallingConfig { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

@Serializable
class FunctionCallingConfig {
  var mode: Mode = Mode.AUTO

  @Serializable
  enum class Mode {
    AUTO,
    ANY,
    NONE,
  }
}

fun functionCallingConfig(block: FunctionCallingConfig.() -> Unit): FunctionCallingConfig = FunctionCallingConfig().apply(block)
