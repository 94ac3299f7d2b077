package com.android.studio.ml.metrics

import com.android.tools.analytics.AnalyticsSettings

/** Whether the user agreed, in the host IDE's usage-statistics consent, to send usage statistics. */
fun isAnalyticsOptedIn(): Boolean = AnalyticsSettings.optedIn
