package com.android.studio.ml.npa.entry

/** How the migrating agent checks its work. */
enum class ValidationStrategy(val displayName: String, val description: String) {
  BUILD_AND_RUN("Build and run", "Build the app, run it and check the user journeys of the feature specification."),
  BUILD_ONLY("Build only", "Check that the app builds; do not run it."),
}
