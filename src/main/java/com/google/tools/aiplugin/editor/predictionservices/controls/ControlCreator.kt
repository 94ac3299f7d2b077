package com.google.tools.aiplugin.editor.predictionservices.controls

/** Makes the editor controls of predictions. */
object ControlCreator {
  /** Whether nearby predicted edits are shown as one control; each is its own here. */
  enum class AggregationPolicy {
    NO_AGGREGATION;

    companion object {
      val LIST_CELL_RENDERER = com.intellij.ui.SimpleListCellRenderer.create<AggregationPolicy>("") { it.name }
    }
  }
}
