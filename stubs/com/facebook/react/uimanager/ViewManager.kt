// Stand-in for React Native's ViewManager: the app registers none, so only the type is needed.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
