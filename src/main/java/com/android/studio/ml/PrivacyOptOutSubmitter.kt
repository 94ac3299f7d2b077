package com.android.studio.ml

/** Submits the user's privacy opt-out requests. */
interface PrivacyOptOutSubmitter
