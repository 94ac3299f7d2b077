package com.android.studio.ml.modelproviders.gemini

/** What to tell a user low on or out of quota about upgrading (Markdown). */
data class QuotaUpgradeState(val message: String)
