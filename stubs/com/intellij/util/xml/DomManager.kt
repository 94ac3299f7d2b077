// Stands in for the IntelliJ Platform's XML DOM API (com.intellij.util.xml: DomManager,
// DomElement, DomFileElement, GenericDomValue, GenericAttributeValue): typed views of an XML file's
// tags. Here a DOM element is a path of tags from the file's root tag (each step a tag name and its
// index among same-named siblings), looked up again in the file's current text on each use, and
// its edits are edits of the file's document (tag text, attribute values, new and removed tags).
// The root class of a DOM file is made from its constructor taking the XmlFile.
package com.intellij.util.xml

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

class DomManager private constructor(val project: Project) {
  /** The DOM view of [file] with root class [rootClass], or null when the file's root tag is not the class's. */
  fun <T : DomElement> getFileElement(file: XmlFile, rootClass: Class<T>): DomFileElement<T>? {
    val root = rootClass.getConstructor(XmlFile::class.java).newInstance(file)
    return if (root.xmlTag != null) DomFileElement(file, root) else null
  }

  companion object {
    @JvmStatic fun getDomManager(project: Project): DomManager = DomManager(project)
  }
}

class DomFileElement<T : DomElement>(val file: XmlFile, val rootElement: T)

/** A tag of a DOM file, found by its path of (tag name, index) steps from the root tag. */
open class DomElement(private val file: XmlFile, val path: List<Pair<String, Int>>) {
  private val currentFile: XmlFile
    get() = PsiManager.getInstance(file.project).findFile(file.virtualFile) as? XmlFile ?: file

  /** The tag now at this element's path, or null when there is none. */
  val xmlTag: XmlTag?
    get() {
      var tag = currentFile.rootTag?.takeIf { it.name == path.first().first } ?: return null
      for ((name, index) in path.drop(1)) tag = tag.findSubTags(name).getOrNull(index) ?: return null
      return tag
    }

  /** The element at [name] (its [index]th tag of that name) under this one. */
  fun child(name: String, index: Int = 0): DomElement = DomElement(file, path + (name to index))

  private fun edit(start: Int, end: Int, text: String) {
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile) ?: error("No document for ${file.name}")
    document.replaceString(start, end, text)
  }

  /** Makes the tag (and the tags above it) if it is missing; returns it. */
  fun ensureTag(): XmlTag {
    xmlTag?.let { return it }
    val parent = DomElement(file, path.dropLast(1)).ensureTag()
    DomElement(file, path.dropLast(1)).insertSubTag(path.last().first, parent.findSubTags(path.last().first).size, "")
    return xmlTag!!
  }

  /** The tag's text content (entities decoded), or null when the tag is missing. */
  val textValue: String?
    get() {
      val tag = xmlTag ?: return null
      val text = tag.text
      if (text.trimEnd().endsWith("/>") && !text.contains("</")) return ""
      return decode(text.substring(text.indexOf('>') + 1, text.lastIndexOf("</")))
    }

  fun setTextValue(value: String?) {
    val tag = ensureTag()
    val text = tag.text
    val start = tag.textRange.startOffset
    if (text.trimEnd().endsWith("/>") && !text.contains("</")) {
      val close = text.lastIndexOf("/>")
      edit(start + close, start + text.length, ">${encode(value.orEmpty())}</${tag.name}>")
    } else {
      edit(start + text.indexOf('>') + 1, start + text.lastIndexOf("</"), encode(value.orEmpty()))
    }
  }

  fun getAttribute(name: String): String? = xmlTag?.getAttributeValue(name)

  fun setAttribute(name: String, value: String?) {
    val tag = ensureTag()
    val text = tag.text
    val start = tag.textRange.startOffset
    val openEnd = text.indexOf('>').let { if (text[it - 1] == '/') it - 1 else it }
    val existing = Regex("""\s${Regex.escape(name)}\s*=\s*("[^"]*"|'[^']*')""").find(text.substring(0, openEnd))
    when {
      existing != null && value == null -> edit(start + existing.range.first, start + existing.range.last + 1, "")
      existing != null -> edit(start + existing.range.first, start + existing.range.last + 1, " $name=\"${encode(value!!)}\"")
      value != null -> edit(start + openEnd, start + openEnd, " $name=\"${encode(value)}\"")
    }
  }

  /** Inserts an empty `<name>` sub-tag with [text] so it becomes the [index]th of that name. */
  fun insertSubTag(name: String, index: Int, text: String) {
    val tag = ensureTag()
    val siblings = tag.findSubTags(name)
    val newTag = "<$name>${encode(text)}</$name>"
    val start = tag.textRange.startOffset
    val tagText = tag.text
    if (tagText.trimEnd().endsWith("/>") && !tagText.contains("</")) {
      val close = tagText.lastIndexOf("/>")
      edit(start + close, start + tagText.length, ">$newTag</${tag.name}>")
      return
    }
    val offset =
      when {
        index < siblings.size -> siblings[index].textRange.startOffset
        siblings.isNotEmpty() -> siblings.last().textRange.endOffset
        else -> start + tagText.lastIndexOf("</")
      }
    val indent = lineIndent(tag) + "  "
    if (index < siblings.size) edit(offset, offset, "$newTag\n$indent") else edit(offset, offset, "\n$indent$newTag")
  }

  /** Removes the tag (with the blank space before it on its line). */
  fun undefine() {
    val tag = xmlTag ?: return
    val documentText = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!.text
    var start = tag.textRange.startOffset
    while (start > 0 && documentText[start - 1].let { it == ' ' || it == '\t' }) start--
    if (start > 0 && documentText[start - 1] == '\n') start--
    edit(start, tag.textRange.endOffset, "")
  }

  private fun lineIndent(tag: XmlTag): String {
    val text = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!.text
    val lineStart = text.lastIndexOf('\n', tag.textRange.startOffset - 1) + 1
    return text.substring(lineStart, tag.textRange.startOffset).takeWhile { it == ' ' || it == '\t' }
  }

  override fun toString(): String = path.joinToString("/") { it.first }

  private companion object {
    fun encode(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun decode(text: String) = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
  }
}

/** The text value of a DOM tag. */
open class GenericDomValue(private val element: DomElement) {
  var value: String?
    get() = element.textValue
    set(text) = element.setTextValue(text)

  fun undefine() = element.undefine()

  override fun toString(): String = value.orEmpty()
}

/** The value of an attribute of a DOM tag. */
class GenericAttributeValue(private val element: DomElement, private val name: String) {
  var value: String?
    get() = element.getAttribute(name)
    set(text) = element.setAttribute(name, text)

  override fun toString(): String = value.orEmpty()
}
