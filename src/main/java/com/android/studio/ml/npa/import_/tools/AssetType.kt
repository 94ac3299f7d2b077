package com.android.studio.ml.npa.import_.tools

/** The kind of asset a migration mapping is about. */
enum class AssetType {
  STRING,
}
