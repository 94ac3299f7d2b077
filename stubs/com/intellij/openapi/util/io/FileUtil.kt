// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.io.FileUtil.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  @JvmStatic fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar)

  @JvmStatic fun getTempDirectory(): String = System.getProperty("java.io.tmpdir").trimEnd('/', '\\')

  @JvmStatic fun isAncestor(ancestor: File, file: File, strict: Boolean): Boolean = isAncestor(ancestor.path, file.path, strict)

  @JvmStatic fun isAncestor(ancestor: String, file: String, strict: Boolean): Boolean {
    val a = toSystemIndependentName(File(ancestor).absolutePath).trimEnd('/')
    val f = toSystemIndependentName(File(file).absolutePath).trimEnd('/')
    return if (f == a) !strict else f.startsWith("$a/")
  }

  /** Deletes the file or folder (renaming it first, so the name is free at once); true if it is gone. */
  @JvmStatic fun deleteWithRenamingIfExists(file: java.nio.file.Path): Boolean {
    val f = file.toFile()
    if (!f.exists()) return true
    val renamed = File(f.parentFile, f.name + ".deleting" + System.nanoTime())
    return (if (f.renameTo(renamed)) renamed else f).deleteRecursively()
  }
}
