// Stands in for the IntelliJ Platform's com.intellij.openapi.util.NlsContexts: annotations naming
// the UI context of a localized string; nothing checks them.
package com.intellij.openapi.util

class NlsContexts {
  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
  annotation class Command
}
