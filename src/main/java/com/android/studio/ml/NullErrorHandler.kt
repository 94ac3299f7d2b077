package com.android.studio.ml

/** An error handler that leaves every error to the caller. */
object NullErrorHandler : ErrorHandler
