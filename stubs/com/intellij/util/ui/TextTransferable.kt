// Stands in for the IntelliJ Platform (com.intellij.util.ui.TextTransferable): plain text for the clipboard.
package com.intellij.util.ui

import java.awt.datatransfer.StringSelection

class TextTransferable(text: CharSequence) : java.awt.datatransfer.Transferable by StringSelection(text.toString())
