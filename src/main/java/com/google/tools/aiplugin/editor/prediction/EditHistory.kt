package com.google.tools.aiplugin.editor.prediction

/**
 * The recent edits of the most recently edited documents: at most [maxDocuments] documents, each
 * with at most [maxChangesPerDocument] diffs and its text after them.
 */
class EditHistory(private var maxDocuments: Long, private var maxChangesPerDocument: Long) {
  /** A document's recent diffs (with their edit ids) and its text after them; [stamp] is its last edit's id. */
  class Event(val path: String, val after: String, val stamp: Int, val diffs: List<Pair<Int, Diff>>)

  private val documents = LinkedHashMap<String, Event>()

  /** The id of the newest edit, or -1 before any. */
  var lastEditId: Int = -1
    private set

  /** The documents, least recently edited first. */
  fun events(): List<Event> = documents.values.toList()

  /**
   * Records [diff] as edit [id] of its document; gives the ids of the edits dropped to keep within
   * the limits. A diff that does not fit the document's text starts its history anew.
   */
  fun addDiff(id: Int, diff: Diff): List<Int> {
    val path = diff.header.path
    val previous = documents.remove(path)
    val after =
      try {
        diff.apply(previous?.after ?: "")
      } catch (e: PredictionDiffException) {
        return previous?.diffs?.map { it.first }.orEmpty()
      }
    val diffs = previous?.diffs.orEmpty() + (id to diff)
    val obsolete = mutableListOf<Int>()
    val kept = diffs.takeLast(maxChangesPerDocument.toInt().coerceAtLeast(1))
    obsolete += diffs.dropLast(kept.size).map { it.first }
    documents[path] = Event(path, after, id, kept)
    lastEditId = id
    while (documents.size > maxDocuments.coerceAtLeast(1)) {
      val oldest = documents.keys.first()
      obsolete += documents.remove(oldest)!!.diffs.map { it.first }
    }
    return obsolete
  }

  fun remove(path: String) {
    documents.remove(path)
  }

  fun setLimits(maxDocuments: Long, maxChangesPerDocument: Long) {
    this.maxDocuments = maxDocuments
    this.maxChangesPerDocument = maxChangesPerDocument
  }
}
