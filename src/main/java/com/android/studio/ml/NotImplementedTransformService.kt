package com.android.studio.ml

/** The transform service of a provider that transforms nothing. */
object NotImplementedTransformService : TransformService
