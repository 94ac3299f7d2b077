package com.android.tools.idea.studiobot

/** A file on this machine, by its path. */
data class LocalFile(val fullPath: String)
