// Stand-in for the IntelliJ Platform's com.intellij.ui.JBIntSpinner: a spinner of whole numbers.
package com.intellij.ui

import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

open class JBIntSpinner(value: Int, minValue: Int, maxValue: Int, stepSize: Int = 1) :
  JSpinner(SpinnerNumberModel(value.coerceIn(minValue, maxValue), minValue, maxValue, stepSize)) {
  var number: Int
    get() = (value as Number).toInt()
    set(v) {
      value = v
    }
}
