// Stands in for the Android plug-in's NlComponentRegistrar: sets up the components of a layout
// model as it is built; the stand-in model's components need no set-up.
package com.android.tools.idea.uibuilder.model

object NlComponentRegistrar : (Any) -> Unit {
  override fun invoke(component: Any) {}
}
