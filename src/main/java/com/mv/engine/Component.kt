/*
 * Base for native-backed parts: every construction tries to load the engine native library,
 * setting the shared flag only on success and printing the error otherwise.
 */
package com.mv.engine

abstract class Component {

    companion object {

        var libraryFound = false
        const val tag = "Component"
    }

    init {
        try {
            System.loadLibrary("engine")
            libraryFound = true
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
        }
    }

    abstract fun createInstance(): Long

    abstract fun destroy()

}
