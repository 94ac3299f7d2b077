// The stand-in IDE's `<applicationListeners>`/`<projectListeners>`: listener classes made on first publication of
// their topic and subscribed to the bus.
package standin.ide

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

class ListenerFactory(private val declared: List<ListenerDecl>, private val project: Project?) {
  private val made = ConcurrentHashMap<Topic<*>, List<Any>>()

  fun listeners(topic: Topic<*>): List<Any> = made.getOrPut(topic) {
    declared.filter { it.topicName == topic.listenerClass.name }.mapNotNull {
      runCatching { Instantiator.create(Instantiator.load(it.className), project, null) }.getOrNull()
    }
  }
}
