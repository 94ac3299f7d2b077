// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VfsUtilCore.
package com.intellij.openapi.vfs

import java.io.File

open class VfsUtilCore {
  companion object {
    @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean {
      var f: VirtualFile? = if (strict) file.parent else file
      while (f != null) {
        if (f == ancestor) return true
        f = f.parent
      }
      return false
    }

    @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? = getRelativePath(file, ancestor, '/')

    @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile, separator: Char): String? {
      if (!isAncestor(ancestor, file, false)) return null
      return file.path.removePrefix(ancestor.path).trimStart('/').replace('/', separator)
    }

    @JvmStatic fun virtualToIoFile(file: VirtualFile): File = File(file.path)

    @JvmStatic fun loadText(file: VirtualFile): String = file.readText()

    @JvmStatic fun pathToUrl(path: String): String = "file://$path"

    @JvmStatic fun urlToPath(url: String?): String = url?.substringAfter("://") ?: ""

    /** Visits files under root depth-first; stops when the processor returns false. */
    @JvmStatic fun iterateChildrenRecursively(root: VirtualFile, filter: VirtualFileFilter?, iterator: ContentIterator): Boolean {
      if (filter != null && !filter.accept(root)) return true
      if (!iterator.processFile(root)) return false
      if (root.isDirectory) for (child in root.children) if (!iterateChildrenRecursively(child, filter, iterator)) return false
      return true
    }
  }
}

fun interface VirtualFileFilter {
  fun accept(file: VirtualFile): Boolean
}

fun interface ContentIterator {
  fun processFile(fileOrDir: VirtualFile): Boolean
}
