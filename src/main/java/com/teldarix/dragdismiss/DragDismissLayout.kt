/*
 * A React Native container that takes over touches so its content can be dragged vertically,
 * following the finger at half speed and fading as it goes down, then animating back on release.
 * Every gesture reports press-in, press-out and long presses to JS. A vertical drag past the touch
 * slop sends one onDragStart and, on lift, onDragRelease. Per-gesture state resets on ACTION_DOWN,
 * and a horizontal move past the slop hands the gesture back to the parent.
 */
package com.teldarix.dragdismiss

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.react.views.view.ReactViewGroup
import kotlin.math.abs

/**
 * 支持下拉关闭手势的容器View
 * 接管 Touch 事件
 */
class DragDismissLayout(context: Context) : ReactViewGroup(context) {

    /**
     * Raw screen coordinates, so offsets stay correct while translationY moves the view itself.
     */
    private var startX = 0f
    private var startY = 0f
    private var isDragging = false
    /**
     * Makes onDragStart fire once per gesture; cleared only on ACTION_DOWN.
     */
    private var hasTriggeredDragEvent = false
    /**
     * Distance in pixels a finger must move before it counts as a drag, scaled for screen density.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    // 最小透明度 (30%)
    private val MIN_ALPHA = 0.3f
    // 开始淡出的拖拽距离阈值 (px)
    private val DRAG_FADE_THRESHOLD = 150f
    // 从完全不透明淡出到最小透明度的距离 (px)
    private val DRAG_FADE_DISTANCE = 800f
    // 阻尼系数
    private val DRAG_DAMPING = 0.5f

    // 长按检测器
    private val gestureDetector =
            GestureDetector(
                    context,
                    object : GestureDetector.SimpleOnGestureListener() {
                        override fun onLongPress(e: MotionEvent) {
                            // 将坐标信息传递给 React
                            val params =
                                    Arguments.createMap().apply {
                                        putDouble("x", e.x.toDouble())
                                        putDouble("y", e.y.toDouble())
                                    }
                            sendEvent("onLongPress", params)
                        }
                    }
            )

    /**
     * The gesture detector sees every event before any early return below.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // 首先把事件交给长按检测器
        gestureDetector.onTouchEvent(event)

        // 按下和抬起/取消时通知 JS
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                sendEvent("onPressIn", Arguments.createMap())
            }
            MotionEvent.ACTION_UP, 
            MotionEvent.ACTION_CANCEL -> {
                sendEvent("onPressOut", Arguments.createMap())
            }
        }

        when (event.action) {
            // Blocking parent interception first keeps scrolling parents from taking the vertical
            // drag.
            MotionEvent.ACTION_DOWN -> {
                // 记录起始点
                parent?.requestDisallowInterceptTouchEvent(true)
                startX = event.rawX
                startY = event.rawY
                isDragging = false
                hasTriggeredDragEvent = false
                // 先让子View处理
                super.dispatchTouchEvent(event)
                // Returns true whatever the children answer, so this view keeps receiving the rest
                // of the gesture.
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - startX
                val dy = event.rawY - startY

                // 检测是否达到滑动阈值
                if (!isDragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    // The axis that moved further decides; for example, dx 5 and dy 20 starts a
                    // vertical drag.
                    val isVertical = abs(dy) > abs(dx)
                    if (isVertical) {
                        isDragging = true
                    } else {
                        // 水平滑动，允许父容器拦截
                        parent?.requestDisallowInterceptTouchEvent(false)
                        // isDragging stays false, so later moves repeat this check.
                        return false
                    }
                }

                if (isDragging) {
                    // 应用阻尼
                    translationY = dy * DRAG_DAMPING

                    // 计算透明度
                    alpha = if (dy > DRAG_FADE_THRESHOLD) {
                        // Fading starts 150px down: dy 550 gives progress 0.5 and alpha 0.65, and
                        // from dy 950 on alpha stays at 0.3. Upward drags keep alpha 1.
                        val progress = (dy - DRAG_FADE_THRESHOLD) / DRAG_FADE_DISTANCE
                        (1f - progress * (1f - MIN_ALPHA)).coerceAtLeast(MIN_ALPHA)
                    } else {
                        1f
                    }

                    // 首次拖动时触发开始事件
                    if (!hasTriggeredDragEvent) {
                        hasTriggeredDragEvent = true
                        val params = Arguments.createMap().apply {
                            // Taken from the move that started the drag, so dy is never zero here.
                            putString("direction", if (dy > 0) "down" else "up")
                        }
                        sendEvent("onDragStart", params)
                    }

                    return true
                }

                // Moves still within the slop reach the children.
                return super.dispatchTouchEvent(event)
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)

                if (isDragging) {
                    // This is the damped offset, so a 550px drag reports 275, not the raw finger
                    // distance.
                    val finalDy = translationY

                    // 发送释放事件
                    val params = Arguments.createMap().apply {
                        putDouble("finalDy", finalDy.toDouble())
                    }
                    sendEvent("onDragRelease", params)

                    // 回弹并重置状态
                    animate()
                        .translationY(0f)
                        .alpha(1f)
                        .setDuration(200)
                        .start()
                    
                    isDragging = false
                    return true
                }

                return super.dispatchTouchEvent(event)
            }
        }

        // Other action values, including extra-finger pointer events, go straight to the children.
        return super.dispatchTouchEvent(event)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // 布局由 React Native 控制
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        // Events are dropped silently when the context is not a ReactContext, and they are
        // addressed to this view's id.
        val reactContext = context as? ReactContext ?: return
        reactContext
            .getJSModule(RCTEventEmitter::class.java)
            ?.receiveEvent(id, eventName, params)
    }
}
