// Stands in for the IntelliJ Platform (com.intellij.util.ui.JBDimension): a dimension in unscaled units (the stand-in's scale is 1).
package com.intellij.util.ui

import java.awt.Dimension

class JBDimension(width: Int, height: Int) : Dimension(width, height)
