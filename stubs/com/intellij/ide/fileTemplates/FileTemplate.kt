// Stand-in for the IntelliJ Platform's com.intellij.ide.fileTemplates.FileTemplate: the text a new file
// starts with, with ${NAME} and ${PACKAGE_NAME} to fill in.
package com.intellij.ide.fileTemplates

interface FileTemplate {
  val name: String
  val extension: String
  val text: String
}
