package com.android.studio.ml

/** Told of code completion events (shown, accepted, rejected). */
interface SmlCodeCompletionEventListener
