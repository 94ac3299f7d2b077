package com.google.studiobot.ui.querybox

import org.jetbrains.jewel.ui.icon.IconKey

/** A reference to an IDE terminal in a query, by the terminal's name. */
data class TerminalReference(val id: String, val isActive: Boolean, val icon: IconKey? = null)
