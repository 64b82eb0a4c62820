// Stand-in for Alicom fusion auth's token holder (com.alicom.fusion.auth.token.AlicomFusionAuthToken):
// the auth token the app's server issued for the SDK.
package com.alicom.fusion.auth.token

class AlicomFusionAuthToken {
    private var token: String? = null

    fun setAuthToken(authToken: String?) {
        token = authToken
    }

    fun getAuthToken(): String? = token
}
