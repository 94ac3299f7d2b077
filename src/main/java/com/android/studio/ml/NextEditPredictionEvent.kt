package com.android.studio.ml

/** A usage event of next-edit prediction. (No caller reports one yet; the metrics reporter logs it.) */
class NextEditPredictionEvent
