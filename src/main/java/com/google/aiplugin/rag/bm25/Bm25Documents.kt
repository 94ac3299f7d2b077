/*
 * Turns one file's indexed content into a single Lucene document keyed by the file's crawler id,
 * and writes the index's HTML status lines.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.lucene.document.Document
import com.google.aiplugin.lucene.document.StringField
import com.google.aiplugin.lucene.document.TextField
import com.google.aiplugin.rag.internal.id
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.FileContent

/** The Lucene documents of one file: its path and, for text files, its contents. */
internal fun toBm25Documents(fileContent: FileContent, includeContents: Boolean): List<Document> {
  val file = fileContent.file
  val doc = Document()
  // An untokenized, stored field, so the exact term built by getVirtualFileIdQuery finds this
  // file's document.
  doc.add(StringField("vfile.id", id(file).toString(), org.apache.lucene.document.Field.Store.YES))
  // Tokenized, so words of the path can be searched.
  doc.add(TextField("vfile.path", file.path, org.apache.lucene.document.Field.Store.YES))
  if (includeContents && !fileContent.fileType.isBinary) {
    // The contents are searchable but not stored, so they cannot be read back from the index.
    doc.add(TextField("vfile.contents", fileContent.contentAsText.toString(), org.apache.lucene.document.Field.Store.NO))
  }
  return listOf(doc)
}

/** Appends the HTML status lines of the index. */
internal fun StringBuilder.appendBm25IndexStatus(indexer: CrawlerBm25Indexer, project: Project) {
  appendLine("<h2>BM25 index</h2>")
  appendLine("<p>Project: ${project.name}</p>")
  appendLine("<p>Indexed documents: ${indexer.numberOfIndexedDocs}</p>")
}
