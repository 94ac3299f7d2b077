package com.android.studio.ml.aida.transform

/** A file sent along with a generation request: its text, the selected part and its project-relative path. */
data class SourceCodeFile(val content: String, val selectedCode: String?, val relativePath: String)
