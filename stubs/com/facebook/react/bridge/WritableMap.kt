// Stand-in for React Native's WritableMap: a map handed to JavaScript.
package com.facebook.react.bridge

class WritableMap : LinkedHashMap<String, Any?>()
