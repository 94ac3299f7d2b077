// Stands in for the Android SDK's com.android.ide.common.rendering.api.ResourceReference: a
// resource named by namespace, type and name.
package com.android.ide.common.rendering.api

import com.android.resources.ResourceType

data class ResourceReference(val namespace: ResourceNamespace, val resourceType: ResourceType, val name: String) {
  val resourceUrl: String
    get() = "@" + (namespace.packageName?.let { "$it:" } ?: "") + resourceType.getName() + "/" + name
}
