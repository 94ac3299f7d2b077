// The stand-in IDE's XML form of component state (the platform's XmlSerializer): each property is an
// `<option name="..." value="..."/>`; lists are `<list><item .../></list>`, maps `<map><entry key="..."/></map>`,
// nested beans `<bean>` with their own options. Properties are the bean's mutable ones (and a data class's
// constructor ones); a property missing from the XML keeps its default.
package standin.ide

import org.w3c.dom.Element
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.jvmErasure

/**
 * Writes a bean's non-null properties as options, recursing into maps, lists and nested beans, and
 * reads them back by building the instance first and then setting the remaining mutable
 * properties; scalars are parsed by the declared type, and an enum name that matches no constant
 * reads as null.
 */
object StateXml {
  fun write(bean: Any, into: Element) {
    for (p in properties(bean::class)) {
      val value = p.getter.call(bean) ?: continue
      val option = into.ownerDocument.createElement("option")
      option.setAttribute("name", p.name)
      writeValue(value, option)
      into.appendChild(option)
    }
  }

  private fun writeValue(value: Any, into: Element) {
    val doc = into.ownerDocument
    when {
      isScalar(value) -> into.setAttribute("value", if (value is Enum<*>) value.name else value.toString())
      value is Map<*, *> -> {
        val map = doc.createElement("map")
        for ((k, v) in value) {
          if (k == null || v == null) continue
          val entry = doc.createElement("entry")
          entry.setAttribute("key", if (k is Enum<*>) k.name else k.toString())
          writeValue(v, entry)
          map.appendChild(entry)
        }
        into.appendChild(map)
      }
      value is Iterable<*> || value is Array<*> -> {
        val list = doc.createElement("list")
        for (v in (value as? Iterable<*>) ?: (value as Array<*>).asIterable()) {
          val item = doc.createElement("item")
          if (v != null) writeValue(v, item)
          list.appendChild(item)
        }
        into.appendChild(list)
      }
      else -> {
        val bean = doc.createElement("bean")
        write(value, bean)
        into.appendChild(bean)
      }
    }
  }

  fun <T : Any> read(element: Element, cls: KClass<T>): T {
    val options = children(element, "option").associateBy { it.getAttribute("name") }
    val props = properties(cls).associateBy { it.name }
    val primary = cls.primaryConstructor
    val noArg = cls.java.declaredConstructors.firstOrNull { it.parameterCount == 0 }
    val instance: T
    val rest: Map<String, Element>
    if (noArg != null && (primary == null || primary.parameters.isEmpty())) {
      noArg.isAccessible = true
      @Suppress("UNCHECKED_CAST")
      instance = noArg.newInstance() as T
      rest = options
    } else {
      val ctor = primary ?: error("${cls.qualifiedName} has no constructor to read state into")
      ctor.isAccessible = true
      val args = ctor.parameters.mapNotNull { param ->
        val option = options[param.name] ?: return@mapNotNull null
        param to readValue(option, param.type)
      }.toMap()
      instance = ctor.callBy(args)
      rest = options - ctor.parameters.mapNotNull { it.name }.toSet()
    }
    for ((name, option) in rest) {
      val p = props[name] as? KMutableProperty1<T, Any?> ?: continue
      p.isAccessible = true
      p.setter.call(instance, readValue(option, p.returnType))
    }
    return instance
  }

  private fun readValue(e: Element, type: KType): Any? {
    val cls = type.jvmErasure
    if (e.hasAttribute("value")) return scalar(e.getAttribute("value"), cls)
    children(e, "map").firstOrNull()?.let { map ->
      val keyType = type.arguments.getOrNull(0)?.type
      val valueType = type.arguments.getOrNull(1)?.type
      return children(map, "entry").associateTo(LinkedHashMap()) { entry ->
        val key = keyType?.let { scalar(entry.getAttribute("key"), it.jvmErasure) } ?: entry.getAttribute("key")
        key to valueType?.let { readValue(entry, it) }
      }
    }
    children(e, "list").firstOrNull()?.let { list ->
      val itemType = type.arguments.getOrNull(0)?.type
      val items = children(list, "item").map { item -> itemType?.let { readValue(item, it) } }
      return when {
        Set::class.java.isAssignableFrom(cls.java) -> items.toCollection(LinkedHashSet())
        else -> items.toMutableList()
      }
    }
    children(e, "bean").firstOrNull()?.let { return read(it, cls) }
    return null
  }

  private fun isScalar(v: Any) = v is String || v is Number || v is Boolean || v is Char || v is Enum<*>

  @Suppress("UNCHECKED_CAST")
  private fun scalar(text: String, cls: KClass<*>): Any? = when (cls) {
    String::class -> text
    Int::class -> text.toInt()
    Long::class -> text.toLong()
    Boolean::class -> text.toBoolean()
    Double::class -> text.toDouble()
    Float::class -> text.toFloat()
    Short::class -> text.toShort()
    Byte::class -> text.toByte()
    Char::class -> text.single()
    Any::class -> text
    else -> if (cls.java.isEnum) cls.java.enumConstants.firstOrNull { (it as Enum<*>).name == text } else text
  }

  private fun properties(cls: KClass<*>): List<KProperty1<Any, *>> {
    val ctorParams = cls.primaryConstructor?.parameters?.mapNotNull { it.name }?.toSet() ?: emptySet()
    @Suppress("UNCHECKED_CAST")
    return cls.memberProperties
      .filter { it.visibility != KVisibility.PRIVATE && (it is KMutableProperty1<*, *> || it.name in ctorParams) }
      .map { (it as KProperty1<Any, *>).also { p -> p.isAccessible = true } }
  }
}
