// Stands in for the Android SDK's com.android.ide.common.rendering.api.StyleResourceValue: a
// <style> with its parent and its items (attribute name to value).
package com.android.ide.common.rendering.api

class StyleResourceValue(reference: ResourceReference, val parentStyleName: String?, val items: Map<String, String>) :
  ResourceValue(reference, null)
