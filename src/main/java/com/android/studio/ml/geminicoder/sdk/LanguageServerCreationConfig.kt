package com.android.studio.ml.geminicoder.sdk

/** A language server to start from its binary (setting [BINARY_PATH_PROPERTY]). */
class LanguageServerCreationConfig(val binaryPath: String? = System.getProperty(BINARY_PATH_PROPERTY)) : LanguageServerConfig {
  companion object {
    const val BINARY_PATH_PROPERTY = "geminicoder.languageServer.path"
  }
}
