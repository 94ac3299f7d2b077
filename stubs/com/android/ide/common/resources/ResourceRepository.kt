// Stands in for the Android SDK's com.android.ide.common.resources.ResourceRepository: the
// resources of a module, by namespace, type and name.
package com.android.ide.common.resources

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference
import com.android.resources.ResourceType

/** The items of one type, by name (the list-multimap its callers read with `values()`). */
class ResourceItemMap(private val byName: Map<String, List<ResourceItem>>) {
  fun values(): List<ResourceItem> = byName.values.flatten()

  fun get(name: String): List<ResourceItem> = byName[name].orEmpty()

  fun isEmpty(): Boolean = byName.isEmpty()
}

open class ResourceRepository(private val items: List<ResourceItem>) {

  fun getResources(namespace: ResourceNamespace, type: ResourceType): ResourceItemMap =
    ResourceItemMap(items.filter { it.namespace == namespace && it.type == type }.groupBy { it.name })

  fun getResources(reference: ResourceReference): List<ResourceItem> =
    items.filter { it.referenceToSelf == reference }

  fun getAllResources(): List<ResourceItem> = items
}
