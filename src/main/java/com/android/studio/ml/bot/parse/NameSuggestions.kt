package com.android.studio.ml.bot.parse

/** Names the model proposes for the element called [currentName]. */
data class NameSuggestions(val currentName: String, val proposedNames: List<String>)
