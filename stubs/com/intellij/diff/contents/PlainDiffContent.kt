// Stand-in for the IntelliJ Platform's read-only text diff contents (DocumentContentBase over a
// text): a diff side showing [text] as a file of [highlightFile]'s type would.
package com.intellij.diff.contents

import com.intellij.openapi.vfs.VirtualFile

class PlainDiffContent(override val text: String, val highlightFile: VirtualFile?) : DiffContent()
