package com.android.studio.ml

/** A citation handler that links nothing. */
object NoOpCitationHandler : CitationHandler
