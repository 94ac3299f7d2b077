// Stand-in for the IntelliJ Platform's com.intellij.ui.CollectionListModel: a list model over a list.
package com.intellij.ui

import javax.swing.AbstractListModel

open class CollectionListModel<T>(items: List<T>) : AbstractListModel<T>() {
  private val list = items.toMutableList()

  val items: List<T>
    get() = list.toList()

  override fun getSize(): Int = list.size

  override fun getElementAt(index: Int): T = list[index]

  fun replaceAll(elements: List<T>) {
    val old = list.size
    list.clear()
    if (old > 0) fireIntervalRemoved(this, 0, old - 1)
    list.addAll(elements)
    if (list.isNotEmpty()) fireIntervalAdded(this, 0, list.size - 1)
  }
}
