// Stands in for the Android SDK's com.android.ide.common.xml.XmlPrettyPrinter: writes a DOM
// document as indented XML, one element per line, leaf text kept inline.
package com.android.ide.common.xml

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

object XmlPrettyPrinter {
  /**
   * The style argument is ignored, so every kind of file keeps its attributes on the tag line; the
   * SDK printer formats by style, putting each attribute of a layout on its own line.
   */
  @JvmStatic
  fun prettyPrint(
    document: Document,
    prefs: XmlFormatPreferences,
    style: XmlFormatStyle,
    lineSeparator: String?,
    endWithNewline: Boolean,
  ): String {
    val nl = lineSeparator ?: System.lineSeparator()
    val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(nl)
    var child = document.firstChild
    while (child != null) {
      write(child, 0, prefs.indent, nl, sb)
      child = child.nextSibling
    }
    var out = sb.toString().removeSuffix(nl)
    if (endWithNewline) out += nl
    return out
  }

  private fun write(node: Node, depth: Int, indent: String, nl: String, sb: StringBuilder) {
    val pad = indent.repeat(depth)
    when (node.nodeType) {
      Node.COMMENT_NODE -> sb.append(pad).append("<!--").append(node.nodeValue).append("-->").append(nl)
      Node.TEXT_NODE -> if (node.nodeValue.isNotBlank()) sb.append(pad).append(escape(node.nodeValue.trim())).append(nl)
      Node.ELEMENT_NODE -> {
        val element = node as Element
        sb.append(pad).append('<').append(element.tagName)
        val attributes = element.attributes
        for (i in 0 until attributes.length) {
          val attribute = attributes.item(i)
          sb.append(' ').append(attribute.nodeName).append("=\"").append(escape(attribute.nodeValue).replace("\"", "&quot;")).append('"')
        }
        val children = (0 until element.childNodes.length).map { element.childNodes.item(it) }
        when {
          children.isEmpty() -> sb.append(" />").append(nl)
          children.all { it.nodeType == Node.TEXT_NODE } ->
            sb.append('>').append(escape(element.textContent)).append("</").append(element.tagName).append('>').append(nl)
          else -> {
            sb.append('>').append(nl)
            children.forEach { write(it, depth + 1, indent, nl, sb) }
            sb.append(pad).append("</").append(element.tagName).append('>').append(nl)
          }
        }
      }
    }
  }

  private fun escape(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
