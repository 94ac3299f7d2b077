package com.google.studiobot.ui.querybox

import com.android.studio.ml.bot.ui.compose.KnownIcon

/**
 * An @-reference to a symbol found near the user (in the conversation or the open editor): its name,
 * where it was seen ([detailedName]), and how close it was ([proximity], smaller is closer).
 */
data class LocalSymbolReference(
  override val shortName: String,
  override val detailedName: String,
  val proximity: Int,
  override val icon: KnownIcon?,
) : QueryReference {
  override val promptString: String get() = shortName
  override val category: QueryReference.Category get() = QueryReference.Category.CODE
}
