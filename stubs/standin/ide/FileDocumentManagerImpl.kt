// The stand-in IDE's FileDocumentManager: a Document per file, read from disk, written back on save;
// an unmodified document follows the file when the file changes on disk.
package standin.ide

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManagerImpl : FileDocumentManager() {
  /**
   * Keeps every document for good, whereas IntelliJ holds unmodified documents only weakly and
   * lets them be collected.
   */
  private val documents = ConcurrentHashMap<VirtualFile, DocumentImpl>()
  private val savedStamp = ConcurrentHashMap<Document, Long>()
  private val loadedTime = ConcurrentHashMap<Document, Long>()

  override fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory || !file.isValid || file.fileType.isBinary) return documents[file]
    val doc = documents.computeIfAbsent(file) { f ->
      DocumentImpl(f.readText()).also {
        it.putUserData(FILE_KEY, f)
        savedStamp[it] = it.modificationStamp
        loadedTime[it] = f.timeStamp
      }
    }
    if (!isDocumentUnsaved(doc) && file.timeStamp != loadedTime[doc]) reloadFromDisk(doc)
    return doc
  }

  override fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  override fun getFile(document: Document): VirtualFile? = document.getUserData(FILE_KEY)

  override fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    if (!isDocumentUnsaved(document)) return
    // Writes the document's \n line ends as they are, whereas IntelliJ writes back the separator
    // detected in the file; a CRLF file saved here therefore ends up with LF line ends.
    file.setBinaryContent(document.text.toByteArray(file.charset))
    savedStamp[document] = document.modificationStamp
    loadedTime[document] = file.timeStamp
  }

  override fun saveAllDocuments() = documents.values.forEach { saveDocument(it) }

  override fun isDocumentUnsaved(document: Document): Boolean = savedStamp[document]?.let { it != document.modificationStamp } ?: false

  override fun isFileModified(file: VirtualFile): Boolean = documents[file]?.let { isDocumentUnsaved(it) } ?: false

  override fun reloadFromDisk(document: Document) {
    val file = getFile(document) ?: return
    if (!file.isValid) return
    document.setText(file.readText())
    savedStamp[document] = document.modificationStamp
    loadedTime[document] = file.timeStamp
  }

  override val unsavedDocuments: Array<Document> get() = documents.values.filter { isDocumentUnsaved(it) }.toTypedArray()

  companion object {
    private val FILE_KEY = Key.create<VirtualFile>("standin.document.file")
  }
}
