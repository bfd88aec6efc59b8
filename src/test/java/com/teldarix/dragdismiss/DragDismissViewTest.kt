/*
 * Tests the drag-to-dismiss view under Robolectric, created through its view manager as React
 * Native does. The view has tag 9, sits in a parent that records
 * requestDisallowInterceptTouchEvent and is laid out at 1080 by 1920 px. Touches go straight to
 * dispatchTouchEvent, and sent() reads the events recorded for tag 9. A vertical drag moves the
 * view by half the finger's distance and fades it. Release sends onDragRelease with the view's
 * translation and springs back within 300 ms of looper time. A horizontal move past the touch slop
 * hands the gesture back to the parent, and holding still past the long-press timeout reports
 * where the touch went down.
 */
package com.teldarix.dragdismiss

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.dorsator.PhotosPackage
import com.dorsator.stubs.RecordingReactContext
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DragDismissViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val context = RecordingReactContext(activity.application).apply { onHostResume(activity) }
    /**
     * Index 1 of PhotosPackage's view managers is DragDismissViewManager.
     */
    private val manager = PhotosPackage().createViewManagers(context)[1]

    /** The parent's last answer to requestDisallowInterceptTouchEvent. */
    private var parentMayIntercept = true
    private val parent = object : FrameLayout(activity) {
        override fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
            parentMayIntercept = !disallow
        }
    }

    /** Created through its view manager as React Native does, and measured EXACTLY. */
    private val view = (manager.createView(9, ThemedReactContext(context, activity), null, null, JSResponderHandler()) as View).also {
        parent.addView(it)
        activity.setContentView(parent)
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 1080, 1920)
    }

    /**
     * Fixed once per test instance, so every event built by touch belongs to one gesture with the
     * same down time.
     */
    private val downTime = SystemClock.uptimeMillis()

    /**
     * Returns dispatchTouchEvent's answer, which the horizontal-swipe test checks.
     */
    private fun touch(action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))

    /**
     * An event's data map becomes a HashMap for comparison, so an event sent with an empty map
     * compares equal to hashMapOf().
     */
    private fun sent() = context.events.filter { it.viewId == 9 }.map { it.name to it.data?.toHashMap() }

    @Test
    fun aVerticalDragMovesAndFadesTheViewAndReleaseSpringsBack() {
        touch(MotionEvent.ACTION_DOWN, 500f, 500f)
        touch(MotionEvent.ACTION_MOVE, 500f, 600f)
        // Half the finger's 100 px; still opaque up to 150 px.
        assertEquals(listOf(50f, 1f), listOf(view.translationY, view.alpha))
        touch(MotionEvent.ACTION_MOVE, 500f, 1050f)
        // 550 px: 400 px into the 800 px fade, half way from 1 to 0.3.
        assertEquals(listOf(275f, 0.65f), listOf(view.translationY, view.alpha))
        // The finger is 1100 px down: 950 px past the fade start, beyond the 800 px fade, so alpha
        // stays at its floor of 0.3.
        touch(MotionEvent.ACTION_MOVE, 500f, 1600f)
        assertEquals(0.3f, view.alpha)
        touch(MotionEvent.ACTION_UP, 500f, 1600f)

        // finalDy is the view's translation at release, half the finger's 1100 px, not the
        // finger's distance.
        assertEquals(
            listOf(
                "onPressIn" to hashMapOf(),
                "onDragStart" to hashMapOf("direction" to "down"),
                "onPressOut" to hashMapOf(),
                "onDragRelease" to hashMapOf("finalDy" to 550.0),
            ),
            sent(),
        )
        // Each event sent must also be exported as a direct event type, or React Native would not
        // deliver it to JavaScript.
        assertTrue(sent().all { it.first in manager.exportedCustomDirectEventTypeConstants!!.keys })
        // 300 ms of looper time is enough for the spring-back to end at rest and fully opaque.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(listOf(0f, 1f), listOf(view.translationY, view.alpha))
    }

    @Test
    fun anUpwardDragTellsItsDirectionAndAHorizontalSwipeIsLeftToTheParent() {
        val slop = ViewConfiguration.get(activity).scaledTouchSlop
        touch(MotionEvent.ACTION_DOWN, 500f, 500f)
        // ACTION_DOWN alone makes the view ask its parent not to intercept.
        assertFalse(parentMayIntercept)
        touch(MotionEvent.ACTION_MOVE, 500f, 500f - slop)
        touch(MotionEvent.ACTION_MOVE, 500f, 300f)
        touch(MotionEvent.ACTION_CANCEL, 500f, 300f)
        // The finger moved 200 px up, so the view's translation and finalDy are -100.
        assertEquals(
            listOf(
                "onPressIn" to hashMapOf(),
                "onDragStart" to hashMapOf("direction" to "up"),
                "onPressOut" to hashMapOf(),
                "onDragRelease" to hashMapOf("finalDy" to -100.0),
            ),
            sent(),
        )

        // Lets the spring-back finish and clears the events, so the second gesture starts from
        // rest and sent() shows only its own events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        context.events.clear()
        touch(MotionEvent.ACTION_DOWN, 500f, 500f)
        // A sideways move one pixel past the slop is refused, the parent may intercept again and
        // the view stays put. Only onPressIn was sent, since no up or cancel followed.
        assertFalse(touch(MotionEvent.ACTION_MOVE, 500f + slop + 1, 500f))
        assertTrue(parentMayIntercept)
        assertEquals(0f, view.translationY)
        assertEquals(listOf("onPressIn"), sent().map { it.first })
    }

    @Test
    fun aLongPressSendsWhereItWas() {
        touch(MotionEvent.ACTION_DOWN, 120f, 340f)
        // Looper time is moved 100 ms past the long-press timeout with the finger still down; x
        // and y come back as the down event's coordinates, as doubles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        assertEquals(listOf("onPressIn" to hashMapOf(), "onLongPress" to hashMapOf("x" to 120.0, "y" to 340.0)), sent())
    }
}
