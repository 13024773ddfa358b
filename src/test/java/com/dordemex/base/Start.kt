package com.dordemex.base

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dordemex.football.player.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.startListServer
import java.io.FileOutputStream

/**
 * Starts the app the way Android does, with Robolectric as the phone and the stub list server from
 * stubs/; prints the texts that the screen shows and writes it to target/screen.png. It is no test:
 * run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class Start {

    @Test
    fun start() {
        val server = startListServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val more = activity.requireViewById<ViewGroup>(R.id.moreRecyclerView)
        // Waits for at least one entry and all its pictures, so the PNG shows them.
        settle { more.childCount > 0 && more.items().all { it.requireViewById<ImageView>(R.id.imageview).drawable != null } }
        // Nothing more is fetched after this point, so the server can stop before drawing.
        server.stop(0)
        val screen = activity.window.decorView
        printTexts(screen)
        // The size follows the w360dp-h720dp qualifiers.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen is in target/screen.png")
    }

    private fun printTexts(view: View) {
        // Hidden subtrees are skipped, so the texts of a closed all list are not printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println(view.text)
        if (view is ViewGroup) view.items().forEach(::printTexts)
    }
}
