package com.google.studiobot.ui.querybox

/** An @-reference to a file, by its path. */
data class FileReference(val path: String, override val shortName: String = path.substringAfterLast('/')) : QueryReference {
  override val promptString: String get() = path
  override val category: QueryReference.Category get() = QueryReference.Category.FILES
}
