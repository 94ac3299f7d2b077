package com.android.studio.ml.bot.parse

/** A library that a code block needs, by its Maven coordinate. */
data class DependencyInfo(val coordinate: String, val type: DependencyType = DependencyType.IMPLEMENTATION)
