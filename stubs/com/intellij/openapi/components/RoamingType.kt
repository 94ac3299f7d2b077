// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.RoamingType.
package com.intellij.openapi.components

enum class RoamingType { DISABLED, LOCAL, PER_OS, DEFAULT }
