// Stand-in for the host IDE's usage-statistics consent (com.android.tools.analytics.AnalyticsSettings of its Android plug-in):
// whether the user agreed to send usage statistics. Off until the user turns it on with the setting
// `standin.usageStatistics=true` (a system property; the start passes it on).
package com.android.tools.analytics

object AnalyticsSettings {
  const val PROPERTY: String = "standin.usageStatistics"

  @JvmStatic
  val optedIn: Boolean
    get() = System.getProperty(PROPERTY).toBoolean()
}
