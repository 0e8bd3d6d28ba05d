/*
 * Turns one touch gesture into a single SwipeDirection callback. The start point is taken on
 * ACTION_DOWN. The first ACTION_MOVE farther than the touch slop fixes the direction from the
 * angle to the start point. ACTION_UP or ACTION_CANCEL reports NOT_DETECTED if no move got that
 * far, then resets.
 */
package app.gesture

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration

import kotlin.math.atan2
import kotlin.math.sqrt

class SwipeDetector(context: Context, private val onDirectionDetected: (SwipeDirection) -> Unit) {
    private val touchSlop: Int
    private var startX = 0f
    private var startY = 0f

    private var hasDirectionDetected: Boolean = false

    init {
        val configuration = ViewConfiguration.get(context)
        touchSlop = configuration.scaledTouchSlop
    }

    private fun computeAngle(
        startX: Float,
        startY: Float,
        x: Float,
        y: Float
    ): Double {
        // Screen y grows downward, so startY - y makes upward movement positive. For a move
        // straight right, atan2 gives 0; adding pi gives 180 degrees, and adding 180 mod 360 gives
        // 0. For a move straight up the result is 90.
        val rad = atan2((startY - y).toDouble(), (x - startX).toDouble()) + Math.PI
        return (rad * 180 / Math.PI + 180) % 360
    }

    private fun detectDirection(
        startX: Float,
        startY: Float,
        x: Float,
        y: Float
    ): SwipeDirection {
        val angle = computeAngle(startX, startY, x, y)
        return SwipeDirection.fromAngle(angle)
    }

    private fun distanceFromStart(event: MotionEvent): Float {
        val x = event.getX(0) - startX
        val y = event.getY(0) - startY
        return sqrt(x * x + y * y)
    }

    fun onTouchEvent(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (!hasDirectionDetected) {
                    onDirectionDetected(SwipeDirection.NOT_DETECTED)
                }
                startY = 0f
                startX = 0f
                hasDirectionDetected = false
            }
            MotionEvent.ACTION_MOVE -> {
                // The flag keeps later moves in the same gesture from reporting again.
                if (!hasDirectionDetected && distanceFromStart(event) > touchSlop) {
                    hasDirectionDetected = true
                    val direction = detectDirection(startX, startY, event.x, event.y)
                    onDirectionDetected(direction)
                }
            }
        }
    }
}
