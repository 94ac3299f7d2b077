// Stand-in for the code-assist server protocol's com.google.gca.aicode.AiCodeConfig message and its builder `aiCodeConfig { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

/** Which AI code experience (product surface) a request is for. */
@Serializable
class AiCodeConfig {
  var experience: String = ""
}

fun aiCodeConfig(block: AiCodeConfig.() -> Unit): AiCodeConfig = AiCodeConfig().apply(block)
