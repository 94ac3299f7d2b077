// Stand-in for the cloud code-assist API's Rule message: one of the user's rules for the model.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class Rule {
  var instruction: String? = null
}
