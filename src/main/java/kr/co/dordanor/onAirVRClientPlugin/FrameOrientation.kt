/*
 * Four float components (x, y, z, w) giving the orientation that travels with a frame.
 */
package kr.co.dordanor.onAirVRClientPlugin

data class FrameOrientation(
    val x: Float,
    val y: Float,
    val z: Float,
    val w: Float
)
