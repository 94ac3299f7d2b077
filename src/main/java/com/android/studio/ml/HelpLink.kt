package com.android.studio.ml

/** A page that helps with an error: its [url] and what it is about. */
data class HelpLink(val description: String, val url: String)
