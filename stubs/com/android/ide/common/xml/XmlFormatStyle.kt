// Stands in for the Android SDK's com.android.ide.common.xml.XmlFormatStyle: the kinds of XML
// files XmlPrettyPrinter formats.
package com.android.ide.common.xml

enum class XmlFormatStyle {
  LAYOUT,
  RESOURCE,
  MANIFEST,
  FILE,
}
