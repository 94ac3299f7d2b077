package com.android.studio.ml.bot.ui.compose

/** An icon whose key is known, so Compose can draw it; the same thing as a [KeyedIcon]. */
typealias KnownIcon = KeyedIcon
