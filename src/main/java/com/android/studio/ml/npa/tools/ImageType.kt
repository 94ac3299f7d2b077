package com.android.studio.ml.npa.tools

/** What an image is generated for: a UI mockup of the app, or a drawable resource. */
enum class ImageType {
  UI_DESIGN,
  ICON,
  ILLUSTRATION,
}
