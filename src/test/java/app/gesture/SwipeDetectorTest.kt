/*
 * Feeds synthetic touch sequences into SwipeDetector under Robolectric and checks the directions
 * it reports, one per gesture.
 */
package app.gesture

import android.os.SystemClock
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwipeDetectorTest {
    private val reported = mutableListOf<SwipeDirection>()
    private val detector = SwipeDetector(RuntimeEnvironment.getApplication()) { reported.add(it) }

    private fun gesture(vararg points: Pair<Float, Float>) {
        // Needs at least two points: the first is DOWN, the last UP and the rest MOVE, so four
        // points give DOWN, MOVE, MOVE, UP.
        val actions = listOf(MotionEvent.ACTION_DOWN) + List(points.size - 2) { MotionEvent.ACTION_MOVE } + MotionEvent.ACTION_UP
        points.zip(actions).forEach { (p, action) ->
            detector.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p.first, p.second, 0))
        }
    }

    @Test
    fun reportsOneDirectionPerGestureAndNotDetectedForATap() {
        // Screen y grows downward, so 500 to 100 is UP. The third gesture drifts 20 px in y over
        // 300 px in x and is expected as RIGHT. The 1 px move is expected as NOT_DETECTED.
        gesture(100f to 500f, 100f to 300f, 100f to 100f, 100f to 100f)
        gesture(300f to 300f, 100f to 300f, 100f to 300f)
        gesture(100f to 100f, 400f to 120f, 400f to 120f)
        gesture(100f to 100f, 100f to 400f, 100f to 400f)
        gesture(100f to 100f, 101f to 101f)
        assertEquals(
            listOf(SwipeDirection.UP, SwipeDirection.LEFT, SwipeDirection.RIGHT, SwipeDirection.DOWN, SwipeDirection.NOT_DETECTED),
            reported,
        )
    }
}
