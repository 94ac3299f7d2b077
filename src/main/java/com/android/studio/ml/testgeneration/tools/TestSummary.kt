package com.android.studio.ml.testgeneration.tools

/** The tests' outcome in a run: a readable [output] and the counts. */
data class TestSummary(val output: String, val successCount: Int, val failureCount: Int)
