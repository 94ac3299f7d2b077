// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.StoragePathMacros.
package com.intellij.openapi.components

object StoragePathMacros {
  const val WORKSPACE_FILE = "\$WORKSPACE_FILE\$"
  const val NON_ROAMABLE_FILE = "other.xml"
  const val CACHE_FILE = "\$CACHE_FILE\$"
  const val PRODUCT_WORKSPACE_FILE = "\$PRODUCT_WORKSPACE_FILE\$"
}
