package com.teldarix.nativemodules

import android.content.Context
import android.widget.FrameLayout

/**
 * A FrameLayout for a React Native parent. React Native lays out only the views it created, so a
 * layout that a natively added child asks for would never happen: requestLayout re-measures and
 * re-lays out the frame itself, at the size React Native gave it.
 */
class ReactNativeCompatFrameLayout(context: Context) : FrameLayout(context) {

    override fun requestLayout() {
        super.requestLayout()
        post {
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            layout(left, top, right, bottom)
        }
    }
}
