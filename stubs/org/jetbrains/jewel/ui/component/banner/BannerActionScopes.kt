// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the scopes in which a banner's icon and link actions are declared.
package org.jetbrains.jewel.ui.component.banner

import org.jetbrains.jewel.ui.icon.IconKey

class BannerIconAction(val icon: IconKey, val contentDescription: String?, val tooltipText: String?, val onClick: () -> Unit)

class BannerLinkAction(val text: String, val onClick: () -> Unit)

/** Collects the icon buttons shown at a banner's end. */
class BannerIconActionScope {
  internal val actions = mutableListOf<BannerIconAction>()

  fun iconAction(icon: IconKey, contentDescription: String?, tooltipText: String? = null, onClick: () -> Unit) {
    actions += BannerIconAction(icon, contentDescription, tooltipText, onClick)
  }
}

/** Collects the links shown under a banner's text. */
class BannerLinkActionScope {
  internal val actions = mutableListOf<BannerLinkAction>()

  fun action(text: String?, onClick: () -> Unit) {
    actions += BannerLinkAction(text.orEmpty(), onClick)
  }
}
