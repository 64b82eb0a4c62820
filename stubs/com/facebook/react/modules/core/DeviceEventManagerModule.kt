// Stand-in for React Native's DeviceEventManagerModule: only its event emitter interface, which
// ReactApplicationContext.getJSModule hands out and records.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
