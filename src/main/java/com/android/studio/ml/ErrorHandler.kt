package com.android.studio.ml

/** Handles errors a model raises while it runs. */
interface ErrorHandler
