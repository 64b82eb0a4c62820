// Stand-in for the number-auth SDK's custom view registration
// (com.mobile.auth.gatewayauth.AuthRegisterViewConfig): a view the app places on the login page,
// the page area it belongs to, and what a tap on it does.
package com.mobile.auth.gatewayauth

import android.view.View

class AuthRegisterViewConfig private constructor(
    val view: View,
    val rootViewId: Int,
    val customInterface: CustomInterface?,
) {
    fun interface CustomInterface {
        fun onClick()
    }

    class Builder {
        private var view: View? = null
        private var rootViewId = 0
        private var customInterface: CustomInterface? = null

        fun setView(view: View) = apply { this.view = view }

        fun setRootViewId(rootViewId: Int) = apply { this.rootViewId = rootViewId }

        fun setCustomInterface(customInterface: CustomInterface) = apply { this.customInterface = customInterface }

        fun build() = AuthRegisterViewConfig(checkNotNull(view) { "A custom view needs its view" }, rootViewId, customInterface)
    }
}
