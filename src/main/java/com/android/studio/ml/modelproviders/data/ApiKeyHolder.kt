package com.android.studio.ml.modelproviders.data

/**
 * Holds an API key while the settings are edited: it reads the stored key through [supplier] (or
 * falls back to [legacyKey]) until a new key is [set], after which it is modified.
 */
class ApiKeyHolder(private val legacyKey: String?, private val supplier: () -> String?) {
  private var newKey: String? = null

  val isModified: Boolean
    get() = newKey != null || (!legacyKey.isNullOrEmpty() && supplier() == null)

  fun get(): String = newKey ?: supplier() ?: legacyKey.orEmpty()

  fun set(key: String) {
    newKey = key
  }
}
