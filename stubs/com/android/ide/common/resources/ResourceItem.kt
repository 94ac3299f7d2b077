// Stands in for the Android SDK's com.android.ide.common.resources.ResourceItem: one definition of
// a resource in a file of a res/ folder.
package com.android.ide.common.resources

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference
import com.android.ide.common.rendering.api.ResourceValue
import com.android.ide.common.resources.configuration.FolderConfiguration
import com.android.resources.ResourceType
import java.io.File

class ResourceItem(
  val referenceToSelf: ResourceReference,
  val configuration: FolderConfiguration,
  val source: File?,
  val resourceValue: ResourceValue?,
  val libraryName: String? = null,
) {
  val name: String get() = referenceToSelf.name
  val type: ResourceType get() = referenceToSelf.resourceType
  val namespace: ResourceNamespace get() = referenceToSelf.namespace
}
