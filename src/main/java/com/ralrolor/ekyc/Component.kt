/*
 * Loads the native engine library each time a subclass instance is built and records success in a
 * shared flag, which stays false if loading fails; subclasses supply creation and teardown of
 * their own instance.
 */
package com.ralrolor.ekyc

abstract class Component {
    abstract fun createInstance(): Long
    abstract fun destroy()

    companion object {
        var libraryFound = false
        const val tag = "Component"
    }

    init {
        try {
            System.loadLibrary("engine")
            libraryFound = true
        } catch (error: UnsatisfiedLinkError) {
            error.printStackTrace()
        }
    }
}
