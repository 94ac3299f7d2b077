package com.android.studio.ml.geminicoder.sdk

/** A running language server: its address (host:port), the address to use on this machine instead, and its CSRF token. */
class LanguageServerConnectionConfig(val publicAddress: String, val localhostAddressOverride: String? = null, val apiKey: String) : LanguageServerConfig
