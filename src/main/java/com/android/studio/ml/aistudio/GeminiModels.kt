package com.android.studio.ml.aistudio

/** The Gemini API models the plug-in calls directly (image generation). */
enum class GeminiModels(val id: String, val displayName: String) {
  GEMINI_2_5_FLASH_IMAGE("gemini-2.5-flash-image", "Gemini 2.5 Flash Image"),
  GEMINI_3_PRO_IMAGE_PREVIEW("gemini-3-pro-image-preview", "Gemini 3 Pro Image Preview");

  companion object {
    /** The model of [id]; throws IllegalArgumentException for an unknown id. */
    fun fromId(id: String): GeminiModels = entries.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Unknown Gemini model: $id")
  }
}
