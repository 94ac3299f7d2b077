package com.android.tools.idea.studiobot

/** Generated [text] that the user accepted into a file, with the sources it cites. */
data class AcceptedCitations(val text: String, val citations: List<Citation>)
