/*
 * Registers the drag-dismiss layout as a native React Native view and declares the direct events
 * it emits, so JS props with the same names receive them.
 */
package com.teldarix.dragdismiss

import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager

/**
 * 下拉关闭手势View管理器
 * 用于 JS 端与原生代码通信
 */
class DragDismissViewManager : ViewGroupManager<DragDismissLayout>() {

    companion object {
        /**
         * The name the JS side uses to look up this native component.
         */
        const val REACT_CLASS = "DragDismissView"
        const val EVENT_DRAG_START = "onDragStart"
        const val EVENT_DRAG_RELEASE = "onDragRelease"
    }

    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): DragDismissLayout {
        return DragDismissLayout(reactContext)
    }

    /**
     * Each key must match a name passed to sendEvent in the layout, and registrationName is the JS
     * prop that receives it.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return MapBuilder.builder<String, Any>()
            .put(EVENT_DRAG_START, MapBuilder.of("registrationName", EVENT_DRAG_START))
            .put(EVENT_DRAG_RELEASE, MapBuilder.of("registrationName", EVENT_DRAG_RELEASE))
            .put("onLongPress", MapBuilder.of("registrationName", "onLongPress"))
            .put("onPressIn", MapBuilder.of("registrationName", "onPressIn"))
            .put("onPressOut", MapBuilder.of("registrationName", "onPressOut"))
            .build()
    }
}
