package com.android.studio.ml

/** Transforms code in the editor on the user's request (custom transforms, docs, fixes). */
interface TransformService
