/*
 * Holds one detected face: box edges, confidence, head-pose flags, yaw, roll, pitch and blink;
 * Keep stops shrinkers removing it.
 */
package com.mv.engine

import android.support.annotation.Keep

@Keep
data class FaceBox(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    var confidence: Float,
    var headPose: Int,
    var yaw: Float,
    var roll: Float,
    var pitch: Float,
    var isBlink: Int
)
