package com.android.studio.ml

/** A usage event of code completion. (No caller reports one yet; the metrics reporter logs it.) */
class CompletionEvent
