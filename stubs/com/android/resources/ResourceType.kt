// Stands in for the Android SDK's com.android.resources.ResourceType: the resource types, with the
// XML tag each is declared by in a values file.
package com.android.resources

import org.w3c.dom.Node

enum class ResourceType(val typeName: String, private val tags: List<String> = emptyList()) {
  ANIM("anim"),
  ANIMATOR("animator"),
  ARRAY("array", listOf("array", "string-array", "integer-array")),
  ATTR("attr", listOf("attr")),
  BOOL("bool", listOf("bool")),
  COLOR("color", listOf("color")),
  DIMEN("dimen", listOf("dimen")),
  DRAWABLE("drawable", listOf("drawable")),
  FONT("font"),
  FRACTION("fraction", listOf("fraction")),
  ID("id", listOf("id")),
  INTEGER("integer", listOf("integer")),
  INTERPOLATOR("interpolator"),
  LAYOUT("layout"),
  MENU("menu"),
  MIPMAP("mipmap"),
  NAVIGATION("navigation"),
  PLURALS("plurals", listOf("plurals")),
  RAW("raw"),
  STRING("string", listOf("string")),
  STYLE("style", listOf("style")),
  STYLEABLE("styleable", listOf("declare-styleable")),
  TRANSITION("transition"),
  XML("xml");

  fun getName(): String = typeName

  override fun toString(): String = typeName

  companion object {
    /** The type declared by a values-file element such as `<string>`; `<item type="x">` gives x. */
    @JvmStatic
    fun fromXmlTag(node: Node): ResourceType? {
      val tag = node.localName ?: node.nodeName
      if (tag == "item") {
        val type = node.attributes?.getNamedItem("type")?.nodeValue ?: return null
        return fromClassName(type)
      }
      return fromXmlTagName(tag)
    }

    @JvmStatic
    fun fromXmlTagName(tag: String): ResourceType? = entries.firstOrNull { tag in it.tags }

    @JvmStatic
    fun fromClassName(name: String): ResourceType? = entries.firstOrNull { it.typeName == name }
  }
}
