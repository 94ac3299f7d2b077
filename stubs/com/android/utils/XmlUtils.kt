// Stands in for the Android SDK's com.android.utils.XmlUtils: DOM documents made and parsed with
// the JDK's XML parser.
package com.android.utils

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.xml.sax.InputSource

object XmlUtils {
  private fun builder(namespaceAware: Boolean) =
    DocumentBuilderFactory.newInstance().apply { isNamespaceAware = namespaceAware }.newDocumentBuilder()

  @JvmStatic
  fun createDocument(namespaceAware: Boolean): Document = builder(namespaceAware).newDocument()

  /** The parsed document, or null when [xml] is not well-formed. */
  @JvmStatic
  fun parseDocumentSilently(xml: String, namespaceAware: Boolean): Document? =
    try {
      builder(namespaceAware).apply { setErrorHandler(null) }.parse(InputSource(StringReader(xml)))
    } catch (e: Exception) {
      null
    }
}
