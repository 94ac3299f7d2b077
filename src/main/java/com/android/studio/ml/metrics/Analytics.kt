package com.android.studio.ml.metrics

/**
 * Whether the user agreed to send usage statistics to the model provider. This host asks for no such
 * consent, so nothing is sent.
 */
fun isAnalyticsOptedIn(): Boolean = false
