// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.BoundSearchableConfigurable: a bound page with an id.
package com.intellij.openapi.options

abstract class BoundSearchableConfigurable(displayName: String, helpTopic: String?, private val _id: String = helpTopic ?: displayName) :
  BoundConfigurable(displayName, helpTopic), SearchableConfigurable {
  override fun getId(): String = _id
}
