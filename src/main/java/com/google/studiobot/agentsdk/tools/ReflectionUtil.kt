/*
 * Builds an object from a name-to-value map by calling its class's primary constructor through
 * Kotlin reflection. instantiateArgs picks a value for each constructor parameter, and convert
 * coerces it to that parameter's declared type. convert recurses into collection items and calls
 * instantiateArgs again for a nested map, so nested argument classes are built inner first. number
 * lets numeric parameters take strings as well as numbers.
 */
package com.google.studiobot.agentsdk.tools

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor

/** Builds tool argument objects from the loosely typed maps that models send. */
object ReflectionUtil {
  /**
   * Calls the primary constructor of [klass] with the entries of [args] by parameter name,
   * converting numbers, lists, enums and nested objects to the parameter types. Missing optional
   * parameters keep their defaults; a missing required one or a value of the wrong kind throws
   * [IllegalArgumentException].
   */
  fun <T : Any> instantiateArgs(klass: KClass<T>, args: Map<String, Any?>): T {
    // A class with no primary constructor cannot be built this way, so this fails before any
    // argument is read.
    val constructor = klass.primaryConstructor ?: throw IllegalArgumentException("${klass.simpleName} has no primary constructor")
    val values =
      constructor.parameters
        .mapNotNull { param ->
          val name = param.name ?: return@mapNotNull null
          // A key that is present wins even when its value is null, and convert then decides
          // whether null is allowed. An absent nullable parameter with no default gets an explicit
          // null: for `(a: String?)` and an empty map, a becomes null.
          when {
            args.containsKey(name) -> param to convert(args[name], param.type, name)
            param.isOptional -> null
            param.type.isMarkedNullable -> param to null
            else -> throw IllegalArgumentException("Missing required argument '$name'")
          }
        }
        .toMap()
    return constructor.callBy(values)
  }

  private fun convert(value: Any?, type: KType, name: String): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw IllegalArgumentException("Argument '$name' must not be null")
    }
    // A classifier that is not a KClass, such as a type parameter, leaves the value as it came.
    val klass = type.classifier as? KClass<*> ?: return value
    return when {
      klass == Any::class -> value
      // A value that is not a string becomes its toString, so 42 becomes "42".
      klass == String::class -> value as? String ?: value.toString()
      // The value is read as a number first and then narrowed, which truncates: "3.7" parses to
      // 3.7 and becomes 3.
      klass == Int::class -> number(value, name).toInt()
      klass == Long::class -> number(value, name).toLong()
      klass == Short::class -> number(value, name).toShort()
      klass == Double::class -> number(value, name).toDouble()
      klass == Float::class -> number(value, name).toFloat()
      // A string must be exactly "true" or "false"; "True" is rejected.
      klass == Boolean::class ->
        when (value) {
          is Boolean -> value
          is String -> value.toBooleanStrictOrNull() ?: throw IllegalArgumentException("Argument '$name' must be a boolean")
          else -> throw IllegalArgumentException("Argument '$name' must be a boolean")
        }
      // Constant names match ignoring case, so "warning" picks WARNING.
      klass.java.isEnum ->
        klass.java.enumConstants.firstOrNull { (it as Enum<*>).name.equals(value.toString(), ignoreCase = true) }
          ?: throw IllegalArgumentException("Argument '$name' must be one of ${klass.java.enumConstants.joinToString()}")
      klass.isSubclassOf(Collection::class) -> {
        val items = value as? Collection<*> ?: throw IllegalArgumentException("Argument '$name' must be a list")
        // With no element type, such as a star projection, the items pass through unconverted.
        val itemType = type.arguments.firstOrNull()?.type
        val converted = items.map { if (itemType == null) it else convert(it, itemType, name) }
        // A Set parameter gets its duplicates collapsed; any other collection type gets a List.
        if (klass.isSubclassOf(Set::class)) converted.toSet() else converted
      }
      // Map entries are not converted.
      klass.isSubclassOf(Map::class) -> value as? Map<*, *> ?: throw IllegalArgumentException("Argument '$name' must be an object")
      klass.isInstance(value) -> value
      // The keys are turned into strings, and the nested class is built by the same rules, so its
      // errors name the nested argument.
      value is Map<*, *> -> {
        @Suppress("UNCHECKED_CAST")
        instantiateArgs(klass as KClass<Any>, value.entries.associate { it.key.toString() to it.value })
      }
      else -> throw IllegalArgumentException("Argument '$name' has the wrong type: ${value::class.simpleName}")
    }
  }

  /**
   * A string is parsed as a Double, so "12" becomes 12.0 until the caller narrows it.
   */
  private fun number(value: Any, name: String): Number =
    when (value) {
      is Number -> value
      is String -> value.toDoubleOrNull() ?: throw IllegalArgumentException("Argument '$name' must be a number")
      else -> throw IllegalArgumentException("Argument '$name' must be a number")
    }
}
