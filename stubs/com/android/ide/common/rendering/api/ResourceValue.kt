// Stands in for the Android SDK's com.android.ide.common.rendering.api.ResourceValue: the value of
// a resource as written in its file (a literal, or a reference such as "@color/x" or "?attr").
package com.android.ide.common.rendering.api

open class ResourceValue(val reference: ResourceReference, open val value: String?) {
  val name: String get() = reference.name
  val resourceType get() = reference.resourceType
  val namespace: ResourceNamespace get() = reference.namespace
}
