package com.android.studio.ml.backends.settings

import com.android.studio.ml.backends.RemoteModelProvideType

private val VERSION_SUFFIX = Regex("""/v\d+$""")

/**
 * The base URL a client of [type] takes for the URL the user typed: trimmed and without a trailing
 * slash; the Anthropic client adds the API version itself, so a trailing "/v1" is dropped for it.
 */
fun transformUrl(url: String, type: RemoteModelProvideType): String {
  val trimmed = url.trim().trimEnd('/')
  return when (type) {
    RemoteModelProvideType.Anthropic -> trimmed.replace(VERSION_SUFFIX, "")
    RemoteModelProvideType.OpenAI -> trimmed
  }
}
