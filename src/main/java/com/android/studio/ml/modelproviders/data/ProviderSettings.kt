package com.android.studio.ml.modelproviders.data

/** The saved settings of one model provider. */
interface ProviderSettings
