// The stand-in IDE's reading of META-INF/plugin.xml: extension points, extensions (services, tool windows,
// startup activities, configurables, ...), listeners and actions, the way the IDE reads a plug-in descriptor.
package standin.ide

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/**
 * One registered extension: `<name .../>` under `<extensions defaultExtensionNs="ns">`. Its attributes and child
 * tags are read once, when plugin.xml is loaded: extensions are made on several threads, and the JDK's DOM is not
 * safe to read from several threads at once.
 */
class ExtensionElement(val qualifiedName: String, element: Element) {
  private val attrs = (0 until element.attributes.length).map { element.attributes.item(it) }.associate { it.nodeName to it.nodeValue }
  private val childTexts = childElements(element).reversed().associate { it.tagName to it.textContent.trim() }

  fun attr(name: String): String? = attrs[name]?.ifEmpty { null }

  fun child(name: String): String? = childTexts[name]

  /** The class the extension names, under any of the attribute or tag names the platform uses. */
  val className: String? = listOf("implementation", "implementationClass", "instance", "className", "factoryClass", "serviceImplementation")
    .firstNotNullOfOrNull { attr(it) } ?: child("className")
}

class ExtensionPointDecl(val qualifiedName: String, val interfaceName: String?, val beanClass: String?, val area: String?)

class ListenerDecl(val className: String, val topicName: String)

class PluginXml(val id: String, val root: Element) {
  val extensionPoints = mutableMapOf<String, ExtensionPointDecl>()
  val extensions = mutableListOf<ExtensionElement>()
  val applicationListeners = mutableListOf<ListenerDecl>()
  val projectListeners = mutableListOf<ListenerDecl>()
  val actionElements = mutableListOf<Element>()
  /** The `<resource-bundle>` that texts of actions and settings pages come from. */
  val resourceBundle: String? = children(root, "resource-bundle").firstOrNull()?.textContent?.trim()

  init {
    for (eps in children(root, "extensionPoints")) for (ep in children(eps, "extensionPoint")) {
      val qualified = ep.getAttribute("qualifiedName").ifEmpty { id + "." + ep.getAttribute("name") }
      extensionPoints[qualified] = ExtensionPointDecl(
        qualified, ep.getAttribute("interface").ifEmpty { null }, ep.getAttribute("beanClass").ifEmpty { null }, ep.getAttribute("area").ifEmpty { null })
    }
    for (exts in children(root, "extensions")) {
      val ns = exts.getAttribute("defaultExtensionNs").ifEmpty { exts.getAttribute("xmlns") }
      for (e in childElements(exts)) extensions += ExtensionElement(if (ns.isEmpty()) e.tagName else "$ns.${e.tagName}", e)
    }
    for (l in children(root, "applicationListeners")) for (e in children(l, "listener")) applicationListeners += ListenerDecl(e.getAttribute("class"), e.getAttribute("topic"))
    for (l in children(root, "projectListeners")) for (e in children(l, "listener")) projectListeners += ListenerDecl(e.getAttribute("class"), e.getAttribute("topic"))
    for (a in children(root, "actions")) actionElements += childElements(a)
  }

  fun extensions(qualifiedName: String): List<ExtensionElement> = extensions.filter { it.qualifiedName == qualifiedName }

  /** Interface name to implementation name of `<applicationService>` or `<projectService>`. */
  fun services(kind: String): Map<String, String> = extensions("com.intellij.$kind").associate {
    (it.attr("serviceInterface") ?: it.attr("serviceImplementation")!!) to (it.attr("serviceImplementation") ?: it.attr("serviceInterface")!!)
  }

  companion object {
    /** Reads every META-INF/plugin.xml on the class path (the plug-in's own first). */
    fun load(loader: ClassLoader): List<PluginXml> = loader.getResources("META-INF/plugin.xml").toList().map { url ->
      val factory = DocumentBuilderFactory.newInstance()
      val doc = url.openStream().use { factory.newDocumentBuilder().parse(it) }
      val root = doc.documentElement
      PluginXml(children(root, "id").firstOrNull()?.textContent?.trim() ?: "plugin", root)
    }
  }
}

internal fun childElements(e: Element): List<Element> {
  val nodes = e.childNodes
  return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
}

internal fun children(e: Element, tag: String): List<Element> = childElements(e).filter { it.tagName == tag }
