/*
 * Measures the view at an exact width of 400 under an AT_MOST height of 100 and expects 710, which
 * is 400 × 1.775, so the height follows the width past the spec's limit.
 */
package com.dordemex.base

import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RatioImageUIViewTest {

    @Test
    fun heightIs1775TimesTheWidthWhateverTheSpecAllows() {
        val view = RatioImageUIView(RuntimeEnvironment.getApplication())
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST))
        assertEquals(710, view.measuredHeight)
    }
}
