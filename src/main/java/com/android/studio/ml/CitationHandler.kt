package com.android.studio.ml

/** Links generated code to the sources it cites. */
interface CitationHandler
