// Stand-in for the IntelliJ Platform's com.intellij.util.indexing.IdFilter.
package com.intellij.util.indexing

abstract class IdFilter {
  abstract fun containsFileId(id: Int): Boolean
}
