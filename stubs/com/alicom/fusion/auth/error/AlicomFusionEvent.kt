// Stand-in for Alicom fusion auth's event (com.alicom.fusion.auth.error.AlicomFusionEvent): the
// code and message the SDK reports with each callback.
package com.alicom.fusion.auth.error

class AlicomFusionEvent(
    val errorCode: String?,
    val errorMsg: String?,
    val carrierFailedResultData: String? = null,
)
