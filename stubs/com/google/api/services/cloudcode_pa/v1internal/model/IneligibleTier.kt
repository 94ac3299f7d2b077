// Stand-in for the cloud code-assist API's IneligibleTier message: a tier the user may not use, and why.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class IneligibleTier {
  var tierId: String? = null
  var reasonCode: String? = null
  var reasonMessage: String? = null
  var validationUrl: String = ""
  var validationUrlLinkText: String? = null
  var validationLearnMoreUrl: String? = null
  var validationLearnMoreLinkText: String? = null
}
