// Stand-in for the language server protocol's com.exafunction.codeium.Model enum: the model a
// conversation asks for, by name in the JSON form.
package com.exafunction.codeium

import kotlinx.serialization.Serializable

@Serializable
enum class Model {
  MODEL_UNSPECIFIED,
  MODEL_PLACEHOLDER_M18,
}
