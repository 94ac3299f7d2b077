package com.android.studio.ml

/** A usage event of unit test generation. (No caller reports one yet; the metrics reporter logs it.) */
class StudioUnitTestGenerationEvent
