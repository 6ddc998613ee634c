/*
 * Stand-in for React Native's JavaScriptModule (see ThemedReactContext).
 */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
