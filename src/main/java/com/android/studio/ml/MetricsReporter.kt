package com.android.studio.ml

/** Reports usage events of the assistant. */
interface MetricsReporter
