// Stand-in for the IntelliJ Platform's com.intellij.psi.xml.XmlTag: an XML element with its
// attributes, namespace and sub-tags.
package com.intellij.psi.xml

import com.intellij.psi.PsiNamedElement

interface XmlTag : PsiNamedElement {
  /** The qualified name, e.g. "android:layout" or "LinearLayout". */
  override val name: String
  val localName: String
  val namespacePrefix: String
  /** The namespace URI of the tag's prefix ("" when none is declared). */
  val namespace: String
  val parentTag: XmlTag?
  val subTags: Array<XmlTag>

  /** The attribute's value by qualified name ("android:theme"), with entities decoded. */
  fun getAttributeValue(qualifiedName: String): String?

  /** The value of attribute [name] in namespace [namespace] (null namespace: no prefix). */
  fun getAttributeValue(name: String, namespace: String?): String?

  fun findSubTags(name: String): Array<XmlTag>

  fun findFirstSubTag(name: String): XmlTag? = findSubTags(name).firstOrNull()

  /** The namespace URI declared for [prefix] on this tag or an enclosing one, or "". */
  fun getNamespaceByPrefix(prefix: String): String
}
