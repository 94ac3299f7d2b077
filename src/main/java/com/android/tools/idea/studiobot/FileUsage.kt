package com.android.tools.idea.studiobot

/** The files a response was built from. */
data class FileUsage(val includedFiles: Set<LocalFile> = emptySet())
