// Stand-in for the cloud code-assist API's RecentUserAction message: an edit the user made lately (the plug-in
// sends the ones a document's collector gathered; no member is read or set here).
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class RecentUserAction
