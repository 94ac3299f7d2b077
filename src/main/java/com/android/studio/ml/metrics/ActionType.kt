package com.android.studio.ml.metrics

/** The last editing action of the user before a request. */
enum class ActionType { UNKNOWN_ACTION }
