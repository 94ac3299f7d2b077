package com.google.studiobot.agentsdk.utils

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

/** Every file, in the project or not: display names are told apart among all of them. */
class UniversalSearchScope(project: Project) : GlobalSearchScope(project, { true })
