// Stand-in for the IntelliJ Platform's com.intellij.notification.Notification: a message with actions, shown by
// the stand-in IDE's window as a balloon.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

open class Notification(val groupId: String, title: String, content: String, val type: NotificationType) {
  constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

  private var myTitle = title
  private var myContent = content
  private var mySubtitle: String? = null
  private var myIcon: Icon? = null
  private var important = false
  private val myActions = CopyOnWriteArrayList<AnAction>()
  @Volatile var isExpired = false
    private set
  @Volatile var isBalloonHidden = false
    private set
  /** What the window does to take its balloon away. */
  @Volatile var balloonHider: (() -> Unit)? = null

  val title: String get() = myTitle
  val content: String get() = myContent
  val subtitle: String? get() = mySubtitle
  val icon: Icon? get() = myIcon
  val actions: List<AnAction> get() = myActions
  val isImportant: Boolean get() = important

  fun setTitle(title: String?): Notification = apply { myTitle = title ?: "" }

  fun setTitle(title: String?, subtitle: String?): Notification = apply { myTitle = title ?: ""; mySubtitle = subtitle }

  fun setSubtitle(subtitle: String?): Notification = apply { mySubtitle = subtitle }

  fun setContent(content: String?): Notification = apply { myContent = content ?: "" }

  fun setIcon(icon: Icon?): Notification = apply { myIcon = icon }

  fun setImportant(important: Boolean): Notification = apply { this.important = important }

  fun addAction(action: AnAction): Notification = apply { myActions.add(action) }

  fun addActions(actions: Collection<AnAction>): Notification = apply { myActions.addAll(actions) }

  fun notify(project: Project?) = Notifications.Bus.notify(this, project)

  fun hideBalloon() {
    isBalloonHidden = true
    balloonHider?.invoke()
  }

  /**
   * This only marks the notification and hides its balloon. The platform's expire also runs the
   * callbacks registered with whenExpired, which this stub does not have.
   */
  fun expire() {
    isExpired = true
    hideBalloon()
  }
}
