/*
 * Forces the image view's height to 1.775 times its measured width, ignoring the height the parent
 * measure spec allowed.
 */
package com.dordemex.base

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class RatioImageUIView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A width of 400 px gives a height of 710 px.
        val height = measuredWidth * 1.775f
        setMeasuredDimension(measuredWidth, height.toInt())
    }
}
