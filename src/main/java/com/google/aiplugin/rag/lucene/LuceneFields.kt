package com.google.aiplugin.rag.lucene

import com.google.aiplugin.lucene.index.DirectoryReader
import com.google.aiplugin.lucene.index.IndexReader
import com.google.aiplugin.lucene.index.StoredFields
import com.google.aiplugin.lucene.index.Term
import com.google.aiplugin.lucene.search.Query
import com.google.aiplugin.lucene.search.TermQuery

/** Matches the documents of the file with this crawler id. */
fun getVirtualFileIdQuery(fileId: Int): Query = TermQuery(Term("vfile.id", fileId.toString()))

/** The crawler id stored with the document, or null if it has none. */
fun StoredFields.getVirtualFileIdForDoc(docId: Int): Int? = document(docId).get("vfile.id")?.toIntOrNull()

/** The index version the reader sees, or -1 for a reader that is not a directory reader. */
fun IndexReader.getVersion(): Long = (this as? DirectoryReader)?.version ?: -1
