// Stand-in for the IntelliJ Platform's com.intellij.ui.content.ContentManager: the tabs of a tool window.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList

class ContentManager : Disposable {
  private val list = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
  var selectedContent: Content? = null
    private set

  val contents: Array<Content> get() = list.toTypedArray()
  val contentCount: Int get() = list.size
  val isEmpty: Boolean get() = list.isEmpty()

  fun addContent(content: Content) {
    list.add(content)
    content.manager = this
    listeners.forEach { it.contentAdded(ContentManagerEvent(this, content, list.indexOf(content))) }
    if (selectedContent == null) setSelectedContent(content)
  }

  fun addContent(content: Content, order: Int) {
    list.add(order.coerceIn(0, list.size), content)
    content.manager = this
    listeners.forEach { it.contentAdded(ContentManagerEvent(this, content, list.indexOf(content))) }
    if (selectedContent == null) setSelectedContent(content)
  }

  fun removeContent(content: Content, dispose: Boolean): Boolean {
    val index = list.indexOf(content)
    if (!list.remove(content)) return false
    listeners.forEach { it.contentRemoved(ContentManagerEvent(this, content, index)) }
    if (selectedContent == content) {
      selectedContent = null
      list.firstOrNull()?.let { setSelectedContent(it) }
    }
    if (dispose) content.release()
    return true
  }

  fun removeAllContents(dispose: Boolean) = list.toList().forEach { removeContent(it, dispose) }

  fun setSelectedContent(content: Content) = setSelectedContent(content, false)

  /**
   * The requestFocus argument is ignored. The platform's manager also moves focus into the
   * selected content when it is true.
   */
  fun setSelectedContent(content: Content, requestFocus: Boolean) {
    if (content !in list) return
    selectedContent = content
    listeners.forEach { it.selectionChanged(ContentManagerEvent(this, content, list.indexOf(content))) }
  }

  fun getContent(index: Int): Content? = list.getOrNull(index)

  fun getIndexOfContent(content: Content): Int = list.indexOf(content)

  fun findContent(displayName: String?): Content? = list.firstOrNull { it.displayName == displayName }

  val factory: ContentFactory get() = ContentFactory.getInstance()

  fun addContentManagerListener(listener: ContentManagerListener) {
    listeners.add(listener)
  }

  fun removeContentManagerListener(listener: ContentManagerListener) {
    listeners.remove(listener)
  }

  override fun dispose() = removeAllContents(true)
}

interface ContentManagerListener : java.util.EventListener {
  fun contentAdded(event: ContentManagerEvent) {}

  fun contentRemoved(event: ContentManagerEvent) {}

  fun selectionChanged(event: ContentManagerEvent) {}
}

class ContentManagerEvent(val source: ContentManager, val content: Content, val index: Int)
