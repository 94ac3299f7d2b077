package com.android.studio.ml.vcs.action

import kotlinx.coroutines.Job

/** A running commit-message generation, and the loading text its panel had before. */
data class LoadingJob(val job: Job, val oldLoadingText: String?)
