// Stands in for the Android plug-in's com.android.tools.idea.util helpers: a module's Android
// facet, and a local file as a VirtualFile.
package com.android.tools.idea.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import org.jetbrains.android.facet.AndroidFacet

val Module.androidFacet: AndroidFacet?
  get() = AndroidFacet.getInstance(this)

fun File.toVirtualFile(): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(this)
