/*
 * Left, top, right and bottom projection bounds that travel with a frame.
 */
package kr.co.dordanor.onAirVRClientPlugin

data class FrameProjection(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
