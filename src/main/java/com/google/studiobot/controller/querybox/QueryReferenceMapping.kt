/*
 * Converts reference categories in both directions between the query box UI enum and the agent SDK
 * payload enum. Each category maps to the constant of the same name, so most values survive a
 * round trip. The exception is UI OTHER, which is sent as SDK UNKNOWN and comes back as FILES.
 */
package com.google.studiobot.controller.querybox

import com.google.studiobot.agentsdk.trajectory.UserQueryStep.UserQueryPayload
import com.google.studiobot.ui.querybox.QueryReference

/** Maps from the UI [QueryReference.Category] to the SDK [UserQueryPayload.ReferenceCategory]. */
internal fun QueryReference.Category.toSdkCategory(): UserQueryPayload.ReferenceCategory {
    // The when has no else branch, so adding a constant to the UI enum breaks compilation until it
    // is mapped here.
    return when (this) {
        QueryReference.Category.PREVIEW -> UserQueryPayload.ReferenceCategory.PREVIEW
        QueryReference.Category.CODE -> UserQueryPayload.ReferenceCategory.CODE
        QueryReference.Category.FILES -> UserQueryPayload.ReferenceCategory.FILES
        QueryReference.Category.FOLDERS -> UserQueryPayload.ReferenceCategory.FOLDERS
        QueryReference.Category.TOOLS -> UserQueryPayload.ReferenceCategory.TOOLS
        QueryReference.Category.PROMPT_LIBRARY -> UserQueryPayload.ReferenceCategory.PROMPT_LIBRARY
        QueryReference.Category.REMOTE_CONTEXT -> UserQueryPayload.ReferenceCategory.REMOTE_CONTEXT
        QueryReference.Category.TERMINALS -> UserQueryPayload.ReferenceCategory.TERMINALS
        QueryReference.Category.SKILLS -> UserQueryPayload.ReferenceCategory.SKILLS
        QueryReference.Category.SUGGESTIONS -> UserQueryPayload.ReferenceCategory.SUGGESTIONS
        QueryReference.Category.CODE_SNIPPET -> UserQueryPayload.ReferenceCategory.CODE_SNIPPET
        // OTHER is the only UI value that maps to a differently named SDK constant.
        QueryReference.Category.OTHER -> UserQueryPayload.ReferenceCategory.UNKNOWN
    }
}

/** Maps from the SDK [UserQueryPayload.ReferenceCategory] to the UI [QueryReference.Category]. */
internal fun UserQueryPayload.ReferenceCategory.toUiCategory(): QueryReference.Category {
    // This when is also exhaustive with no else branch, so a new SDK constant must be mapped here
    // before the code compiles.
    return when (this) {
        UserQueryPayload.ReferenceCategory.PREVIEW -> QueryReference.Category.PREVIEW
        UserQueryPayload.ReferenceCategory.CODE -> QueryReference.Category.CODE
        UserQueryPayload.ReferenceCategory.FILES -> QueryReference.Category.FILES
        UserQueryPayload.ReferenceCategory.FOLDERS -> QueryReference.Category.FOLDERS
        UserQueryPayload.ReferenceCategory.TOOLS -> QueryReference.Category.TOOLS
        UserQueryPayload.ReferenceCategory.PROMPT_LIBRARY -> QueryReference.Category.PROMPT_LIBRARY
        UserQueryPayload.ReferenceCategory.REMOTE_CONTEXT -> QueryReference.Category.REMOTE_CONTEXT
        UserQueryPayload.ReferenceCategory.TERMINALS -> QueryReference.Category.TERMINALS
        UserQueryPayload.ReferenceCategory.SKILLS -> QueryReference.Category.SKILLS
        UserQueryPayload.ReferenceCategory.SUGGESTIONS -> QueryReference.Category.SUGGESTIONS
        UserQueryPayload.ReferenceCategory.CODE_SNIPPET -> QueryReference.Category.CODE_SNIPPET
        // UNKNOWN becomes FILES, not OTHER. So a reference that toSdkCategory sent as OTHER
        // returns from here as FILES. QueryReference.navigate then opens it by path instead of
        // skipping it.
        UserQueryPayload.ReferenceCategory.UNKNOWN -> QueryReference.Category.FILES
    }
}
