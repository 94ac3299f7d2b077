// The stand-in IDE's filling of extension beans: fields or properties named like the tag's attributes
// (or like @Attribute/@Tag names) get the attribute's or child tag's text.
package standin.ide

import java.lang.reflect.Field

object Beans {
  fun fill(cls: Class<*>, ext: ExtensionElement): Any {
    val bean = cls.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
    var c: Class<*>? = cls
    while (c != null && c != Any::class.java) {
      for (f in c.declaredFields) {
        val names = listOfNotNull(f.name, annotationValue(f))
        val text = names.firstNotNullOfOrNull { ext.attr(it) ?: ext.child(it) } ?: continue
        f.isAccessible = true
        convert(text, f.type)?.let { f.set(bean, it) }
      }
      c = c.superclass
    }
    return bean
  }

  private fun annotationValue(f: Field): String? = f.annotations.firstNotNullOfOrNull { a ->
    if (a.annotationClass.java.name.endsWith(".Attribute") || a.annotationClass.java.name.endsWith(".Tag")) {
      runCatching { a.annotationClass.java.getMethod("value").invoke(a) as String }.getOrNull()?.ifEmpty { null }
    } else null
  }

  private fun convert(text: String, type: Class<*>): Any? = when (type) {
    String::class.java -> text
    Boolean::class.javaPrimitiveType, java.lang.Boolean::class.java -> text.toBoolean()
    Int::class.javaPrimitiveType, java.lang.Integer::class.java -> text.toIntOrNull()
    else -> null
  }
}
