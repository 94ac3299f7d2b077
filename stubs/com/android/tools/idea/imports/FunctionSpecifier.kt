// Stands in for the Android plug-in's imports FunctionSpecifier: a top-level or extension
// function by simple name and receiver type.
package com.android.tools.idea.imports

data class FunctionSpecifier(val simpleName: String, val receiverClassFqName: String?)
