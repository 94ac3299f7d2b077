package com.android.studio.ml.journeys

import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomElement
import com.intellij.util.xml.GenericAttributeValue

/** A journey file (`<journey name="..."><description/><actions><action/>...</actions></journey>`) as DOM. */
class JourneyDomElement(private val file: XmlFile) : DomElement(file, listOf("journey" to 0)) {
  val name: GenericAttributeValue = GenericAttributeValue(this, "name")

  val description: DescriptionDomElement = DescriptionDomElement(file, path + ("description" to 0))

  val actions: ActionsDomElement = ActionsDomElement(file, path + ("actions" to 0))
}

/** The journey's `<description>`. */
class DescriptionDomElement(file: XmlFile, path: List<Pair<String, Int>>) : DomElement(file, path) {
  var value: String?
    get() = textValue
    set(text) = setTextValue(text)

  val xmlSpace: GenericAttributeValue = GenericAttributeValue(this, "xml:space")
}

/** The journey's `<actions>`: its `<action>` items. */
class ActionsDomElement(private val file: XmlFile, path: List<Pair<String, Int>>) : DomElement(file, path) {
  val xmlSpace: GenericAttributeValue = GenericAttributeValue(this, "xml:space")

  /** The `<action>` items, in file order. */
  val items: List<ActionDomElement>
    get() = (0 until (xmlTag?.findSubTags("action")?.size ?: 0)).map { ActionDomElement(child("action", it)) }

  /** Adds an `<action>` at the end. */
  fun addAction(): ActionDomElement = addAction(xmlTag?.findSubTags("action")?.size ?: 0)

  /** Adds an `<action>` so it becomes item [index]. */
  fun addAction(index: Int): ActionDomElement {
    insertSubTag("action", index, "")
    return ActionDomElement(child("action", index))
  }
}

/** One `<action>` of a journey: its text ("" when it has none). */
class ActionDomElement(private val element: DomElement) {
  var value: String
    get() = element.textValue.orEmpty()
    set(text) = element.setTextValue(text)

  fun undefine() = element.undefine()
}
