/*
 * A range callback that ignores its start and end arguments.
 */
package com.teldarix.ui.components

private object NoOpRangeCallback : (Int, Int) -> Unit {
    override fun invoke(start: Int, end: Int) {}
}
