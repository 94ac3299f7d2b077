package com.android.studio.ml.util

/** This text cut to at most [maxLength] characters, ending in an ellipsis when cut. */
fun String.ellipsize(maxLength: Int): String =
  if (length <= maxLength) this else take((maxLength - 1).coerceAtLeast(0)) + "…"

/** This text cut to at most [maxLength] characters (see [ellipsize]). */
fun String.truncate(maxLength: Int): String = ellipsize(maxLength)
