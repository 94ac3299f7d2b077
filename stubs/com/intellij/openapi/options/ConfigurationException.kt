// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ConfigurationException.
package com.intellij.openapi.options

open class ConfigurationException @JvmOverloads constructor(message: String?, val title: String? = null) : Exception(message)
