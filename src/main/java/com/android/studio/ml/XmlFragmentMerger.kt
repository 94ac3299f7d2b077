package com.android.studio.ml

import com.android.resources.ResourceFolderType
import com.android.tools.idea.projectsystem.SourceProviderManager
import com.android.utils.XmlUtils
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import org.jetbrains.android.facet.AndroidFacet
import org.w3c.dom.Element

/**
 * Merges XML snippets from chat answers into a module's resources and manifest: completes a
 * snippet into a whole document, guesses its resource folder, and merges value resources and
 * manifest entries into existing files, leaving the rest of their text as it is.
 */
object XmlFragmentMerger {
  private val VALUE_TAGS =
    setOf("string", "plurals", "string-array", "integer-array", "array", "color", "dimen", "style", "attr", "declare-styleable", "bool", "integer", "item", "fraction", "public")
  private val APPLICATION_TAGS = setOf("activity", "activity-alias", "service", "receiver", "provider", "meta-data", "uses-library", "profileable")
  private val DRAWABLE_ROOTS =
    setOf("selector", "shape", "vector", "layer-list", "bitmap", "inset", "ripple", "level-list", "transition", "animated-vector", "adaptive-icon", "clip", "scale", "rotate", "nine-patch", "animated-selector")
  private val ANIM_ROOTS = setOf("set", "alpha", "translate", "rotate", "scale")
  private val ANIMATOR_ROOTS = setOf("objectAnimator", "animator", "propertyValuesHolder")
  private val XML_DECLARATION = Regex("""^<\?xml[^>]*\?>\s*""")

  /** The snippet without Markdown fences, completed into a whole document: value resources are wrapped in `<resources>`. */
  fun inferFullFragment(fragment: String): String {
    val text = fragment.trim().removePrefix("```xml").removePrefix("```").removeSuffix("```").trim()
    val body = text.replace(XML_DECLARATION, "")
    val firstTag = Regex("""<([\w:.\-]+)""").find(body)?.groupValues?.get(1) ?: return text
    val namespaces = mapOf("tools" to TOOLS_URI, "xliff" to XLIFF_URI).filterKeys { "$it:" in body }.map { (prefix, uri) -> " xmlns:$prefix=\"$uri\"" }
    return if (firstTag in VALUE_TAGS) "<resources${namespaces.joinToString("")}>\n$body\n</resources>" else text
  }

  /** The resource folder a whole XML document belongs in, by its root tag; null for a manifest or no XML. */
  fun guessResourceFolderType(xml: String): ResourceFolderType? {
    val root = XmlUtils.parseDocumentSilently(xml, true)?.documentElement ?: return null
    val tag = root.tagName
    return when {
      tag == "resources" -> ResourceFolderType.VALUES
      tag == "manifest" -> null
      tag == "menu" -> ResourceFolderType.MENU
      tag == "navigation" -> ResourceFolderType.NAVIGATION
      tag == "font-family" -> ResourceFolderType.FONT
      tag in ANIMATOR_ROOTS -> ResourceFolderType.ANIMATOR
      tag in ANIM_ROOTS && root.getAttributeNS(ANDROID_URI, "drawable").isEmpty() -> ResourceFolderType.ANIM
      tag in DRAWABLE_ROOTS -> ResourceFolderType.DRAWABLE
      tag == "PreferenceScreen" || tag == "appwidget-provider" || tag == "network-security-config" -> ResourceFolderType.XML
      else -> ResourceFolderType.LAYOUT
    }
  }

  /** The snippet as a whole, well-formed document, or null when it is not well-formed XML. */
  fun cleanupXmlFragment(project: Project, fragment: String): String? {
    val full = inferFullFragment(fragment)
    return full.takeIf { XmlUtils.parseDocumentSilently(it, true) != null }
  }

  /**
   * [targetXml] with the value resources of [fragmentXml] merged in: a resource of the same kind and
   * name is replaced, others are added before `</resources>`.
   */
  fun mergeValueResources(project: Project, targetXml: String, fragmentXml: String): String {
    val fragment = XmlUtils.parseDocumentSilently(inferFullFragment(fragmentXml), true)?.documentElement
      ?: throw IllegalArgumentException("The XML to merge is not well-formed.")
    require(XmlUtils.parseDocumentSilently(targetXml, true)?.documentElement?.tagName == "resources") { "The target file is not a values file." }
    var merged = targetXml
    elements(fragment).forEach { element ->
      val text = toXml(element).trim()
      val name = element.getAttribute("name")
      val existing =
        if (name.isEmpty()) null
        else Regex("""<${Regex.escape(element.tagName)}\b[^>]*\bname\s*=\s*"${Regex.escape(name)}"[^>]*?(/>|>.*?</${Regex.escape(element.tagName)}\s*>)""", RegexOption.DOT_MATCHES_ALL).find(merged)
      merged =
        if (existing != null) merged.replaceRange(existing.range, text)
        else merged.lastIndexOf("</resources>").let { end -> merged.substring(0, end) + "    " + text + "\n" + merged.substring(end) }
    }
    return merged
  }

  /**
   * Adds the entries of [fragment] to [manifest]: application components into `<application>`, the rest into `<manifest>`;
   * an entry equal to one the manifest already holds is not added again.
   */
  fun mergeManifestFragment(project: Project, manifest: XmlFile, fragment: String) {
    val file = manifest.virtualFile ?: return
    val text = VfsUtil.loadText(file)
    val body = fragment.trim().removePrefix("```xml").removePrefix("```").removeSuffix("```").trim()
      .replace(XML_DECLARATION, "")
    val root = XmlUtils.parseDocumentSilently("<root xmlns:android=\"$ANDROID_URI\" xmlns:tools=\"$TOOLS_URI\">$body</root>", true)?.documentElement
      ?: throw IllegalArgumentException("The manifest snippet is not well-formed.")
    val entries = elements(root).flatMap { if (it.tagName == "manifest") elements(it) else listOf(it) }
      .flatMap { if (it.tagName == "application") elements(it) else listOf(it) }
    var merged = text
    entries.forEach { element ->
      val present = XmlUtils.parseDocumentSilently(merged, true)?.documentElement?.getElementsByTagName(element.tagName)
      if (present != null && (0 until present.length).any { entryKey(present.item(it) as Element) == entryKey(element) }) return@forEach
      val xml = toXml(element).trim().replace(Regex("""\s+xmlns:(android|tools)="[^"]*""""), "")
      val insideApplication = element.tagName in APPLICATION_TAGS
      val end = if (insideApplication) merged.lastIndexOf("</application>") else -1
      merged =
        if (end >= 0) merged.substring(0, end) + "    " + xml + "\n    " + merged.substring(end)
        else {
          val open = Regex("""<manifest\b[^>]*>""").find(merged) ?: return@forEach
          merged.substring(0, open.range.last + 1) + "\n    " + xml + merged.substring(open.range.last + 1)
        }
    }
    if (merged != text) WriteCommandAction.runWriteCommandAction(project) { VfsUtil.saveText(file, merged) }
  }

  /** The main manifest of [module], if it has one. */
  fun findManifest(module: Module): XmlFile? {
    val facet = AndroidFacet.getInstance(module) ?: return null
    val file = SourceProviderManager.getInstance(facet).sources.manifestFiles.firstOrNull() ?: return null
    return PsiManager.getInstance(module.project).findFile(file) as? XmlFile
  }

  /** [element] as XML without namespace declarations and the whitespace between tags, the same for equal entries. */
  private fun entryKey(element: Element): String = toXml(element).replace(Regex("""\s+xmlns:(android|tools)="[^"]*"|(?<=>)\s+(?=<)"""), "").trim()

  private fun toXml(element: Element): String {
    val writer = java.io.StringWriter()
    javax.xml.transform.TransformerFactory.newInstance().newTransformer().apply {
      setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes")
    }.transform(javax.xml.transform.dom.DOMSource(element), javax.xml.transform.stream.StreamResult(writer))
    return writer.toString()
  }

  private fun elements(parent: Element): List<Element> =
    (0 until parent.childNodes.length).mapNotNull { parent.childNodes.item(it) as? Element }

  private const val ANDROID_URI = "http://schemas.android.com/apk/res/android"
  private const val TOOLS_URI = "http://schemas.android.com/tools"
  private const val XLIFF_URI = "urn:oasis:names:tc:xliff:document:1.2"
}
