// Stand-in for the first-party model server protocol's com.google.x.pitchfork.aida.v1.Content message: one turn
// (role and parts); a plain message class with its JSON form (kotlinx-serialization).
package com.google.x.pitchfork.aida.v1

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

@Serializable
class Content : GeneratedMessageV3() {
  var role: Role = Role.ROLE_UNSPECIFIED
  val parts: MutableList<Part> = mutableListOf()

  val partsCount: Int get() = parts.size

  override fun toJson() = JSON.encodeToString(serializer(), this)

  enum class Role { ROLE_UNSPECIFIED, USER, MODEL }

  class Builder internal constructor(internal val m: Content = Content()) {
    fun setRole(value: Role) = apply { m.role = value }
    fun addParts(value: Part) = apply { m.parts += value }
    fun addParts(value: Part.Builder) = apply { m.parts += value.build() }
    fun addAllParts(values: Iterable<Part>) = apply { m.parts += values }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
