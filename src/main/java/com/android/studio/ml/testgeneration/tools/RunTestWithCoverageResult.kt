package com.android.studio.ml.testgeneration.tools

import kotlinx.serialization.Serializable

/** What a covered test run returns: its test outcome and the line coverage of the production file. */
@Serializable
data class RunTestWithCoverageResult(
  val testPath: String,
  val testOutput: String,
  val testSuccessCount: Int,
  val testFailureCount: Int,
  val productionSourcePath: String,
  val coveragePercentage: Int,
  val totalLines: Int,
  val coveredLines: Int,
  val missingLines: List<Int>,
)
