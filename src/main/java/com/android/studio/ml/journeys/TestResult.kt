package com.android.studio.ml.journeys

import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts

/** The result of one journey action in the last run: its status and what the run left (screenshots...). */
data class TestResult(val testStatus: TestStatus, val artifacts: List<JourneyActionArtifacts>)
