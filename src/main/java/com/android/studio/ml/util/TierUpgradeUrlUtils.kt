package com.android.studio.ml.util

import com.android.studio.ml.UserTierUpgradeEvent.UpgradeFlow
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** Links to the plans the user may upgrade to. */
object TierUpgradeUrlUtils {
  /** The plans page [baseUrl] for the account [email], telling where the user came from. */
  fun createGoogleOneUrl(baseUrl: String, email: String?, source: UpgradeFlow): String {
    val params = listOfNotNull(
      email?.let { "authuser=" + URLEncoder.encode(it, StandardCharsets.UTF_8) },
      "source=" + source.name.lowercase(),
    )
    return baseUrl + (if ('?' in baseUrl) "&" else "?") + params.joinToString("&")
  }
}
