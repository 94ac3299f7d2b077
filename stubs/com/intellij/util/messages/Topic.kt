// Stand-in for the IntelliJ Platform's com.intellij.util.messages.Topic: a listener interface published on a MessageBus.
package com.intellij.util.messages

class Topic<L : Any> @JvmOverloads constructor(
  val displayName: String,
  val listenerClass: Class<L>,
  val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN,
) {
  constructor(listenerClass: Class<L>) : this(listenerClass.name, listenerClass)

  constructor(listenerClass: Class<L>, broadcastDirection: BroadcastDirection) : this(listenerClass.name, listenerClass, broadcastDirection)

  enum class BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

  @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
  @Retention(AnnotationRetention.RUNTIME)
  annotation class AppLevel

  @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
  @Retention(AnnotationRetention.RUNTIME)
  annotation class ProjectLevel

  override fun toString() = displayName

  companion object {
    @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}
