// Stands in for the Android SDK's com.android.ide.common.xml.XmlFormatPreferences: the indent
// used by XmlPrettyPrinter.
package com.android.ide.common.xml

class XmlFormatPreferences private constructor(val indent: String) {
  companion object {
    @JvmStatic fun defaults(): XmlFormatPreferences = XmlFormatPreferences("    ")
  }
}
