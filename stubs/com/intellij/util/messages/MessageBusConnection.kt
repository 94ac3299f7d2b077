// Stand-in for the IntelliJ Platform's com.intellij.util.messages.MessageBusConnection: a set of subscriptions.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
  }

  internal fun handlers(topic: Topic<*>): List<Any> = subscriptions.filter { it.first == topic }.map { it.second }

  fun disconnect() {
    subscriptions.clear()
    bus.removeConnection(this)
  }

  override fun dispose() = disconnect()
}
