package com.android.studio.ml

/** A usage event of the choice of model provider. (No caller reports one yet; the metrics reporter logs it.) */
class ModelProviderEvent
