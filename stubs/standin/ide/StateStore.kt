// The stand-in IDE's persistence of @State components: each storage file is
// `<config>/options/FILE` (application) or `<config>/projects/HASH/FILE` (project), holding one
// `<component name="...">` per component, written by StateXml.
package standin.ide

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.diagnostic.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

class StateStore(private val folder: Path, private val rootTag: String) {
  private fun annotation(component: Any): State? = component.javaClass.getAnnotation(State::class.java)

  private fun file(state: State): Path {
    val storage = state.storages.firstOrNull()
    val name = storage?.value?.ifEmpty { storage.file }?.ifEmpty { null } ?: "other.xml"
    return folder.resolve(name.substringAfterLast('$').trimStart('/').ifEmpty { "other.xml" })
  }

  fun load(component: PersistentStateComponent<*>) {
    val state = annotation(component) ?: return
    val element = readFile(file(state))?.let { findComponent(it.documentElement, state.name) }
    if (element == null) {
      component.noStateLoaded()
      return
    }
    try {
      // The stored XML is read into the runtime class of the component's current state. A
      // component whose getState() gives null gets no loadState or initializeComponent call. The
      // platform instead takes the state class from the component's PersistentStateComponent type
      // argument.
      val current = component.state ?: return
      @Suppress("UNCHECKED_CAST")
      (component as PersistentStateComponent<Any>).loadState(StateXml.read(element, current::class))
    } catch (e: Exception) {
      LOG.warn("Cannot load state ${state.name}", e)
    }
    component.initializeComponent()
  }

  @Synchronized
  fun save(component: PersistentStateComponent<*>) {
    val state = annotation(component) ?: return
    val value = component.state ?: return
    val path = file(state)
    val doc = readFile(path) ?: DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().also {
      it.appendChild(it.createElement(rootTag))
    }
    findComponent(doc.documentElement, state.name)?.let { doc.documentElement.removeChild(it) }
    val element = doc.createElement("component")
    element.setAttribute("name", state.name)
    StateXml.write(value, element)
    doc.documentElement.appendChild(element)
    Files.createDirectories(path.parent)
    val transformer = TransformerFactory.newInstance().newTransformer()
    transformer.setOutputProperty(OutputKeys.INDENT, "yes")
    Files.newOutputStream(path).use { transformer.transform(DOMSource(doc), StreamResult(it)) }
  }

  private fun readFile(path: Path): Document? {
    if (!Files.isRegularFile(path)) return null
    val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(path.toFile())
    val root = doc.documentElement
    (0 until root.childNodes.length).map { root.childNodes.item(it) }.filter { it.nodeType == org.w3c.dom.Node.TEXT_NODE && it.textContent.isBlank() }
      .forEach { root.removeChild(it) }
    return doc
  }

  private fun findComponent(root: Element, name: String): Element? =
    children(root, "component").firstOrNull { it.getAttribute("name") == name }

  companion object {
    private val LOG = Logger.getInstance(StateStore::class.java)
  }
}
