/*
 * Maps degrees, counterclockwise from right, to a direction; a shared boundary like 45 goes to the
 * earlier branch, and values outside 0..360 give NOT_DETECTED.
 */
package app.gesture

enum class SwipeDirection {
    NOT_DETECTED, UP, DOWN, LEFT, RIGHT;

    companion object {
        fun fromAngle(angle: Double): SwipeDirection {
            return when {
                angle in 0.0..45.0 -> RIGHT
                angle in 45.0..135.0 -> UP
                angle in 135.0..225.0 -> LEFT
                angle in 225.0..315.0 -> DOWN
                angle in 315.0..360.0 -> RIGHT
                else -> NOT_DETECTED
            }
        }
    }
}
