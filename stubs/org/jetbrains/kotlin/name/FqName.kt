// Stands in for the Kotlin compiler's org.jetbrains.kotlin.name.FqName and Name: a dotted
// qualified name, and a simple name.
package org.jetbrains.kotlin.name

class FqName(private val fqName: String) {
  fun asString(): String = fqName

  fun shortName(): Name = Name.identifier(fqName.substringAfterLast('.'))

  /**
   * The parent of the root name is the root again in this stub, while the compiler's FqName throws
   * IllegalStateException for the root.
   */
  fun parent(): FqName = FqName(fqName.substringBeforeLast('.', ""))

  fun child(name: Name): FqName = FqName(if (fqName.isEmpty()) name.asString() else "$fqName.${name.asString()}")

  override fun equals(other: Any?): Boolean = other is FqName && other.fqName == fqName

  override fun hashCode(): Int = fqName.hashCode()

  override fun toString(): String = fqName
}

class Name private constructor(private val name: String) {
  fun asString(): String = name

  override fun equals(other: Any?): Boolean = other is Name && other.name == name

  override fun hashCode(): Int = name.hashCode()

  override fun toString(): String = name

  companion object {
    @JvmStatic fun identifier(name: String): Name = Name(name)
  }
}
