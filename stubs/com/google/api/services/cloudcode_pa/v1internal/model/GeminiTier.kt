// Stand-in for the cloud code-assist API's tier message (a user tier: free, standard, enterprise...).
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class GeminiTier {
  var id: String? = null
  var name: String? = null
  var description: String? = null
  var isDefault: Boolean = false
  var usesGcpTos: Boolean? = null
  var userDefinedCloudaicompanionProject: Boolean? = null
  var upgradeSubscriptionText: String? = null
  var privacyNotice: PrivacyNotice = PrivacyNotice()

  @Serializable
  class PrivacyNotice {
    var showNotice: Boolean? = null
    var noticeText: String? = null
  }
}
