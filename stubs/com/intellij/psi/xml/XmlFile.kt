// Stand-in for the IntelliJ Platform's com.intellij.psi.xml.XmlFile: an XML file's PSI, with its
// root tag (com.intellij.psi.impl.PlainXmlFile parses it).
package com.intellij.psi.xml

import com.intellij.openapi.util.UserDataHolder
import com.intellij.psi.PsiFile

interface XmlFile : PsiFile, UserDataHolder {
  val rootTag: XmlTag?
}
