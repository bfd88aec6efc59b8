package com.dorsator

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
    /** The name the JavaScript side registers its root component under. */
    override fun getMainComponentName(): String = "main"
}
