package com.android.studio.ml.geminicoder.sdk

/** Where the SDK finds its language server, and the bundled environment that can start one. */
class EnvironmentConfig(val languageServer: LanguageServerConfig, val studioBundledEnvironment: StudioBundledEnvironment? = null)

/** A running language server to connect to, or one to start. */
sealed interface LanguageServerConfig
