/*
 * FrameLayout root for the input method that pads its bottom for the navigation bar, can force a
 * fixed height, and places its children itself. Window insets set the bottom padding, onMeasure
 * adds that padding to the dp height in tall mode, and onLayout stacks children against the area
 * above the padding. Changing tallMode or assistantHeightDp to a different value requests a new
 * layout pass.
 */
package com.brarevan.swords.ime.view

import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout

class ImeRootView(
    context: Context,
) : FrameLayout(context) {
    private var navigationBarInsetBottom = 0
    /**
     * 8 dp in pixels, added only when the navigation bar inset is nonzero.
     */
    private val navigationBarSpacing = (8 * resources.displayMetrics.density).toInt()

    var tallMode: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    var assistantHeightDp: Int = 277
        set(value) {
            // Values below 277 dp are raised to 277, so the height never drops beneath the
            // default.
            val clamped = value.coerceAtLeast(277)
            if (field != clamped) {
                field = clamped
                requestLayout()
            }
        }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val bottomInset =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsets.Type.navigationBars()).bottom
            } else {
                @Suppress("DEPRECATION")
                insets.systemWindowInsetBottom
            }
        // Padding is reset only when the inset changes; e.g. a 48 px inset at density 2 gives 48 +
        // 16 = 64 px of bottom padding.
        if (navigationBarInsetBottom != bottomInset) {
            navigationBarInsetBottom = bottomInset
            val bottomPadding = bottomInset + if (bottomInset > 0) navigationBarSpacing else 0
            setPadding(paddingLeft, paddingTop, paddingRight, bottomPadding)
        }
        return super.onApplyWindowInsets(insets)
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        if (tallMode) {
            // Example: 277 dp at density 3 is 831 px, plus 64 px of padding gives 895 px, then
            // capped by the parent's size unless that size is 0.
            val desiredHeight = (assistantHeightDp * resources.displayMetrics.density).toInt() + paddingBottom
            val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
            val limitedHeight = if (maxHeight > 0) desiredHeight.coerceAtMost(maxHeight) else desiredHeight
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(limitedHeight, MeasureSpec.EXACTLY),
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // Match-parent children fill from the top; all others sit on the bottom edge above the padding.
        val contentBottom = bottom - top - paddingBottom
        for (index in 0 until childCount) {
            val child = getChildAt(index) ?: continue
            if (child.visibility == View.GONE) continue
            val params = child.layoutParams as? LayoutParams ?: continue
            val width = child.measuredWidth
            val height = child.measuredHeight
            if (params.height == LayoutParams.MATCH_PARENT) {
                // The left edge is always 0, so left padding and layout gravity do not move
                // children horizontally.
                child.layout(0, 0, width, height)
            } else {
                child.layout(0, contentBottom - height, width, contentBottom)
            }
        }
    }
}
