/*
 * Contract through which EKYCComponentView hands its final result to a listener.
 */
package com.mv.engine

/**
 * Receives the verdict of an EKYCComponentView: the result code and the portrait path.
 */
interface OnReceiverResult {
    fun onReceiverResult(resultCode: Int, path: String)
}
