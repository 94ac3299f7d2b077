package com.android.studio.ml

/** Told when the user edits code. */
interface SmlCodeEditedListener
