/*
 * Hosts a UIView and forwards lifecycle events to it, calling its setup before super.onCreate and
 * its teardown before super.onDestroy.
 */
package com.dordemex.football.player

import android.app.Activity
import android.os.Bundle
import com.dordemex.base.UIView

class MainActivity : Activity() {

    lateinit var view: UIView

    override fun onCreate(savedInstanceState: Bundle?) {

        view = UIView(this)

        view.onPreCreate(savedInstanceState)

        super.onCreate(savedInstanceState)

        view.onCreateView()
    }

    override fun onBackPressed() {
        // True means the view consumed the press, so the activity stays open.
        if (view.onBackPressedHandled()) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        view.onDestroyView()
        super.onDestroy()
    }
}
