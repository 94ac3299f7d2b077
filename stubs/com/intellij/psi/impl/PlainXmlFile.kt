// Stand-in for the IntelliJ Platform's XML PSI implementation: an .xml file parsed plainly into
// tags (name, attributes, namespaces, text ranges, nesting); comments, processing instructions,
// DOCTYPE and CDATA sections are skipped.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

class PlainXmlFile(project: Project, virtualFile: VirtualFile, text: String) :
  PlainPsiFile(project, virtualFile, text), XmlFile, UserDataHolder by UserDataHolderBase() {
  override val rootTag: XmlTag? by lazy { parseTags() }

  private fun parseTags(): XmlTag? {
    val stack = ArrayDeque<PlainXmlTag>()
    var root: PlainXmlTag? = null
    var i = 0
    while (true) {
      i = text.indexOf('<', i)
      if (i < 0) break
      when {
        text.startsWith("<!--", i) -> i = text.indexOf("-->", i).let { if (it < 0) text.length else it + 3 }
        text.startsWith("<![CDATA[", i) -> i = text.indexOf("]]>", i).let { if (it < 0) text.length else it + 3 }
        text.startsWith("<?", i) || text.startsWith("<!", i) -> i = text.indexOf('>', i).let { if (it < 0) text.length else it + 1 }
        text.startsWith("</", i) -> {
          val end = text.indexOf('>', i).let { if (it < 0) text.length else it + 1 }
          val name = text.substring(i + 2, end - 1).trim()
          val open = stack.indexOfLast { it.name == name }
          if (open >= 0) {
            while (stack.size > open) stack.removeLast().end = end
          }
          i = end
        }
        else -> {
          val end = tagEnd(i)
          val body = text.substring(i + 1, (end - 1).coerceAtLeast(i + 1))
          val selfClosing = body.endsWith("/")
          val name = NAME.find(body)?.value ?: run { i = end; continue }
          val attributes = ATTRIBUTE.findAll(body.substring(name.length)).associate { m -> m.groupValues[1] to decode(m.groupValues[3].ifEmpty { m.groupValues[4] }) }
          val tag = PlainXmlTag(this, stack.lastOrNull(), name, attributes, i)
          if (stack.isEmpty()) root = root ?: tag else stack.last().subTagList += tag
          if (selfClosing) tag.end = end else stack.addLast(tag)
          i = end
        }
      }
    }
    while (stack.isNotEmpty()) stack.removeLast().end = text.length
    return root
  }

  /** The end (exclusive) of the start tag at [start], skipping '>' inside quoted values. */
  private fun tagEnd(start: Int): Int {
    var quote: Char? = null
    for (j in start + 1 until text.length) {
      val c = text[j]
      if (quote != null) {
        if (c == quote) quote = null
      } else if (c == '"' || c == '\'') {
        quote = c
      } else if (c == '>') {
        return j + 1
      }
    }
    return text.length
  }

  companion object {
    private val NAME = Regex("^[A-Za-z_][\\w:.-]*")
    // Group 3 holds a double-quoted value, group 4 a single-quoted one.
    private val ATTRIBUTE = Regex("""([A-Za-z_][\w:.-]*)\s*=\s*("([^"]*)"|'([^']*)')""")

    fun decode(value: String): String =
      value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
  }
}

/** A tag of a plain XML file. */
class PlainXmlTag(
  private val file: PlainXmlFile,
  override val parentTag: PlainXmlTag?,
  override val name: String,
  private val attributes: Map<String, String>,
  private val start: Int,
) : XmlTag {
  internal val subTagList = mutableListOf<PlainXmlTag>()
  internal var end: Int = start

  override val project: Project get() = file.project
  override val containingFile: PsiFile get() = file
  override val parent: PsiElement get() = parentTag ?: file
  /**
   * In this stub the children are only the sub-tags, while in the IntelliJ Platform a tag's
   * children also include its attributes, text and tokens.
   */
  override val children: Array<PsiElement> get() = subTagList.toTypedArray()
  override val textRange: TextRange get() = TextRange(start, end)
  override val text: String get() = file.text.substring(start, end)

  override val localName: String get() = name.substringAfter(':')
  override val namespacePrefix: String get() = if (':' in name) name.substringBefore(':') else ""
  override val namespace: String get() = getNamespaceByPrefix(namespacePrefix)
  override val subTags: Array<XmlTag> get() = subTagList.toTypedArray()

  override fun getAttributeValue(qualifiedName: String): String? = attributes[qualifiedName]

  override fun getAttributeValue(name: String, namespace: String?): String? {
    if (namespace.isNullOrEmpty()) return attributes[name]
    return attributes.entries.firstOrNull { (key, _) ->
      ':' in key && key.substringAfter(':') == name && getNamespaceByPrefix(key.substringBefore(':')) == namespace
    }?.value
  }

  override fun findSubTags(name: String): Array<XmlTag> = subTagList.filter { it.name == name }.toTypedArray()

  override fun getNamespaceByPrefix(prefix: String): String {
    val key = if (prefix.isEmpty()) "xmlns" else "xmlns:$prefix"
    return attributes[key] ?: parentTag?.getNamespaceByPrefix(prefix) ?: ""
  }

  override fun toString(): String = "XmlTag:$name"
}
