// Stands in for the Android plug-in's GradleToken: the marker of extensions that apply to Gradle
// projects.
package com.android.tools.idea.projectsystem

interface GradleToken
