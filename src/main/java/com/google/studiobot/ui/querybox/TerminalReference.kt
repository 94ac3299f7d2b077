package com.google.studiobot.ui.querybox

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import org.jetbrains.jewel.ui.icon.IconKey

/** A reference to an IDE terminal in a query, by the terminal's name. */
data class TerminalReference(val id: String, val isActive: Boolean, val iconKey: IconKey? = null) : QueryReference {
  override val shortName: String get() = id
  override val promptString: String get() = "the terminal \"$id\""
  override val category: QueryReference.Category get() = QueryReference.Category.TERMINALS
  override val icon: KnownIcon? get() = iconKey?.let(::KeyedIcon)
}
