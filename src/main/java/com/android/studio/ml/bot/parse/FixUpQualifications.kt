/*
 * Finds qualifications for a list of PSI elements in a context file and applies them in one write
 * command. First, a smart read action collects the candidate qualifications for each element, the
 * starting package set and the imports already added. A loop of at most five passes then assigns
 * each element one candidate, and each pick adds its package to a shared set that later picks are
 * judged against. Last, the elements and picks that still resolve are passed to doFixes. The
 * result is null if the context file no longer resolves.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.AndroidPluginServices
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer

internal suspend fun JvmCodeFixer.fixUpQualifications(
    project: Project,
    contextFile: SmartPsiElementPointer<out PsiFile>,
    elements: List<SmartPsiElementPointer<out PsiElement>>,
): CodeFixer.FixResult? {
    AndroidPluginServices.current()?.loadImportData()
    val (qualifications, initialPackages, addedImports) = smartReadAction(project) {
        // If the file's pointer no longer resolves, the read action yields null and the whole
        // function returns null before any fixing.
        val contextFile = contextFile.element ?: return@smartReadAction null
        getQualificationsAndPackages(project, contextFile, elements)
    } ?: return null

    val packages = initialPackages.toMutableSet()

    // Figure out a set of packages to import that will allow as many of these now-unqualified
    // class references to be valid in the file as possible, and use those packages for later
    // imports.
    var optimalSolution = false
    val maxAttempts = 5
    var attempts = 0
    val rightQualifications =
        mutableMapOf<SmartPsiElementPointer<out PsiElement>, JvmCodeFixer.QualificationEntry>()

    // The pre-increment caps the loop at five passes, even if picks keep being made.
    while (optimalSolution == false && ++attempts <= maxAttempts) {
        optimalSolution = true

        for ((element, qualificationOptions) in qualifications) {
            // An element that already has a pick keeps it. An element with no options is never
            // given one.
            if (rightQualifications.keys.contains(element) || qualificationOptions.isEmpty()) {
                continue
            }

            val thisQualificationsByPriority =
                qualificationOptions.groupBy { it.priority }.toSortedMap()

            // Groups are visited in ascending priority-key order, and the first group with a fit
            // wins.
            pickQualification@ for (qs in thisQualificationsByPriority.entries) {
                val bestFit =
                    chooseBestQualification(element, qs.value, packages)
                if (bestFit != null) {
                    rightQualifications[element] = bestFit
                    packages.add(bestFit.importData.importedItemPackageName)
                    // A pick grows the package set, which can let elements that failed earlier in
                    // this pass fit. So the loop runs again until a pass picks nothing.
                    optimalSolution = false
                    break@pickQualification
                }
            }
        }
    }

    return smartWriteCommandAction(project) {
        val contextFile = contextFile.element ?: return@smartWriteCommandAction null
        // Pointers that no longer resolve are dropped silently, both here and in the qualification
        // map.
        val finalElements = elements.mapNotNull { it.element }
        val finalQualifications =
            rightQualifications.entries
                .mapNotNull { (k, v) -> k.element?.let { it to v } }
                .toMap()


        return@smartWriteCommandAction doFixes(
            project,
            contextFile,
            finalElements,
            finalQualifications,
            addedImports
        )
    }
}
