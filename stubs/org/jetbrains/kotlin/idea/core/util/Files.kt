// Stands in for the Kotlin plug-in's org.jetbrains.kotlin.idea.core.util file helpers: a local
// file as a VirtualFile.
package org.jetbrains.kotlin.idea.core.util

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

fun File.toVirtualFile(): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(this)
