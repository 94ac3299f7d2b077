package com.android.studio.ml.backends.local.gemma

import com.android.studio.ml.modelproviders.data.ProviderType
import java.nio.file.Path

/** The provider type of the local Gemma models. */
val GEMMA_PROVIDER_TYPE = ProviderType.GEMMA

/** Where model files go when the settings name no folder: `~/.gemma/models`. */
val DEFAULT_STORAGE_LOCATION: String = Path.of(System.getProperty("user.home"), ".gemma", "models").toString()

/**
 * The Gemma models that can run locally, with the GGUF files each needs and where they are
 * downloaded from: the download site is a setting (system property `gemma.download.baseUrl`).
 */
enum class LocalGemmaModel(
  val id: String,
  val displayName: String,
  private val repository: String,
  val ggufFiles: List<String>,
  val legacyGgufFiles: List<String>,
  /** Approximate size of all files, in bytes. */
  val approximateModelSize: Long,
  val minimumRamMiB: Int,
) {
  GEMMA_4_E2B(
    "gemma-4-e2b",
    "Gemma 4 E2B",
    "ggml-org/gemma-4-e2b-it-GGUF",
    listOf("gemma-4-e2b-it-Q8_0.gguf", "mmproj-gemma-4-e2b-it-f16.gguf"),
    listOf("gemma-4-e2b-it-Q4_K_M.gguf"),
    5_300_000_000L,
    8192,
  ),
  GEMMA_4_E4B(
    "gemma-4-e4b",
    "Gemma 4 E4B",
    "ggml-org/gemma-4-e4b-it-GGUF",
    listOf("gemma-4-e4b-it-Q8_0.gguf", "mmproj-gemma-4-e4b-it-f16.gguf"),
    listOf("gemma-4-e4b-it-Q4_K_M.gguf"),
    8_600_000_000L,
    12288,
  ),
  GEMMA_4_31B(
    "gemma-4-31b",
    "Gemma 4 31B",
    "ggml-org/gemma-4-31b-it-GGUF",
    listOf("gemma-4-31b-it-Q4_K_M.gguf", "mmproj-gemma-4-31b-it-f16.gguf"),
    emptyList(),
    19_500_000_000L,
    32768,
  );

  /** The folder of this model's files under the storage location. */
  val directory: String
    get() = id

  /** The URL that a file name is appended to, to download it. */
  val downloadUrlBase: String
    get() = System.getProperty(DOWNLOAD_BASE_URL_PROPERTY, "https://huggingface.co").trimEnd('/') + "/$repository/resolve/main/"

  companion object {
    const val DOWNLOAD_BASE_URL_PROPERTY = "gemma.download.baseUrl"
  }
}
