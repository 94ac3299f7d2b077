package com.android.tools.idea.studiobot.ads

/** An assistant feature offered in the IDE before the user has signed in. */
enum class GeminiFeature(val displayName: String) {
  DOCUMENT_FUNCTION("Document function"),
  SUGGEST_COMMIT_MESSAGE("Suggest commit message"),
  TRANSFORM_CODE("Transform code"),
  BUILD_ERROR("Explain build errors"),
}
