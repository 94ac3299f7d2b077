package com.google.studiobot.controller.querybox

/** Finds references (files, symbols) that the user can name in a query. */
interface ReferenceLookupProvider
