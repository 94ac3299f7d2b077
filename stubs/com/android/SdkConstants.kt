// Stands in for the Android SDK's com.android.SdkConstants: the XML namespace URIs and file
// suffixes its callers name.
package com.android

object SdkConstants {
  const val ANDROID_URI = "http://schemas.android.com/apk/res/android"
  const val AUTO_URI = "http://schemas.android.com/apk/res-auto"
  const val TOOLS_URI = "http://schemas.android.com/tools"
  const val DOT_XML = ".xml"
}
