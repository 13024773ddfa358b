/*
 * Builds the theme's main screen inside the given activity and keeps it in step with that
 * activity's lifecycle. The host must call onPreCreate, which restores allShown and registers the
 * save-state callback, before onCreateView, which inflates the layout, applies allShown, wires the
 * buttons and starts load. Loading goes from a network check through controller.loadModels to
 * addItems, which puts each model into both lists and fills both rows from one loadImage call. The
 * destroyed flag, set by onDestroyView, makes late controller callbacks skip their work, and the
 * dialog field lets teardown close the dialog shown last.
 */
package com.dordemex.base

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * The main screen: the theme's preview with its Apply button, and the apps "You might also like",
 * listed below it and, on View all, over it.
 */
class UIView(private val activity: Activity) : FrameLayout(activity), Application.ActivityLifecycleCallbacks {

    /**
     * Hands models and bitmaps back through callbacks that can arrive after teardown, which is why
     * each callback checks destroyed.
     */
    private val controller = UIViewController()
    private var dialog: Dialog? = null
    /**
     * Set once by onDestroyView and never cleared.
     */
    private var destroyed = false
    /**
     * Whether the all-apps overlay is up; written to the saved state under KEY_ALL_SHOWN and read
     * back in onPreCreate.
     */
    private var allShown = false

    fun onPreCreate(savedInstanceState: Bundle?) {
        // A null bundle or a missing key gives false, because only an actual true passes the ==
        // true check.
        allShown = savedInstanceState?.getBoolean(KEY_ALL_SHOWN) == true
        // Without this registration, onActivitySaveInstanceState would never run and the overlay
        // would close on recreation.
        activity.registerActivityLifecycleCallbacks(this)
    }

    fun onCreateView() {
        LayoutInflater.from(context).inflate(R.layout.header, this)
        activity.setContentView(this)
        // Applies the restored flag before any list is filled, so a recreated screen reopens with
        // the overlay already shown.
        showAll(allShown)
        requireViewById<View>(R.id.viewAllButton).setOnClickListener { showAll(true) }
        requireViewById<View>(R.id.applyButton).setOnClickListener { applyTheme() }
        // Runs last so that both lists exist before models can arrive.
        load()
    }

    /**
     * Returns true only when back was used up closing the overlay; false leaves the caller to
     * handle back as usual, for example by finishing.
     */
    fun onBackPressedHandled(): Boolean {
        if (!allShown) return false
        showAll(false)
        return true
    }

    fun onDestroyView() {
        // Set before the dismiss so that callbacks still pending afterwards leave the views alone.
        destroyed = true
        dialog?.dismiss()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        outState.putBoolean(KEY_ALL_SHOWN, allShown)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * Keeps the flag and the visibility together; GONE also removes the overlay from layout.
     */
    private fun showAll(shown: Boolean) {
        allShown = shown
        requireViewById<View>(R.id.allView).visibility = if (shown) VISIBLE else GONE
    }

    private fun load() {
        // When offline, this shows error1 at once and never calls the controller; that dialog's
        // Retry calls load again.
        if (!context.isNetworkConnected()) return showError(R.string.message_label_error1)
        controller.loadModels { models ->
            when {
                // After teardown the result is dropped, even a null one, so no dialog opens on a
                // dead screen.
                destroyed -> Unit
                models == null -> showError(R.string.message_label_error2)
                else -> models.forEach(::addItems)
            }
        }
    }

    /**
     * Each model gives one row in each list, and a single image load fills both rows' image views.
     */
    private fun addItems(model: UIViewController.Model) {
        val items = listOf(
            addItem(R.id.moreRecyclerView, R.layout.view_more_item, model),
            addItem(R.id.allRecyclerView, R.layout.view_all_item, model)
        )
        controller.loadImage(model.thumb) { bitmap ->
            if (!destroyed) items.forEach { it.requireViewById<ImageView>(R.id.imageview).setImageBitmap(bitmap) }
        }
    }

    /**
     * Inflates without attaching so the list's layout params apply, then adds the row; the row is
     * returned so its image can be set later.
     */
    private fun addItem(listId: Int, layoutId: Int, model: UIViewController.Model): View {
        val list = requireViewById<ViewGroup>(listId)
        val item = LayoutInflater.from(context).inflate(layoutId, list, false)
        item.requireViewById<TextView>(R.id.texview).text = model.title
        item.setOnClickListener { open(model.pack) }
        list.addView(item)
        return item
    }

    /** Opens an installed app, or else its store page. */
    private fun open(pack: String) = context.startActivity(
        if (context.isApplicationPackageInstalled(pack)) launchIntent(pack) else storeIntent(pack)
    )

    /** Hands this theme to its launcher, or offers to install the launcher. */
    private fun applyTheme() {
        val launcher = BuildConfig.LAUNCHER_PACKAGE
        if (context.isApplicationPackageInstalled(launcher)) {
            // The launcher is started with this app's id under EXTRA_THEME_PACKAGE.
            context.startActivity(launchIntent(launcher).putExtra(EXTRA_THEME_PACKAGE, BuildConfig.APPLICATION_ID))
        } else {
            // The later button only closes the dialog; the now button opens the launcher's store
            // page.
            showDialog(R.string.head_label_launcher, R.string.message_label_launcher, R.string.button_now, R.string.button_later) {
                context.startActivity(storeIntent(launcher))
            }
        }
    }

    /**
     * Both callers reach this only after isApplicationPackageInstalled(pack) was true.
     */
    private fun launchIntent(pack: String) = context.packageManager.getLaunchIntentForPackage(pack)!!

    private fun storeIntent(pack: String) = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pack"))

    /**
     * Retry re-runs load, so the network is checked again; cancel leaves the lists empty.
     */
    private fun showError(message: Int) =
        showDialog(R.string.head_label_error, message, R.string.button_retry, R.string.button_cancel, ::load)

    private fun showDialog(title: Int, message: Int, positive: Int, cancel: Int, onPositive: () -> Unit) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.custom_dialog)
        dialog.requireViewById<TextView>(R.id.dialog_title).setText(title)
        dialog.requireViewById<TextView>(R.id.dialog_content).setText(message)
        dialog.requireViewById<TextView>(R.id.cancelButton).apply {
            setText(cancel)
            setOnClickListener { dialog.dismiss() }
        }
        dialog.requireViewById<TextView>(R.id.positiveButton).apply {
            setText(positive)
            setOnClickListener {
                // Dismissing before onPositive means a retry that fails again shows a fresh dialog
                // in place of this one.
                dialog.dismiss()
                onPositive()
            }
        }
        dialog.show()
        // Stored after show so that onDestroyView can dismiss it.
        this.dialog = dialog
    }

    companion object {
        const val KEY_ALL_SHOWN = "all_shown"
        /**
         * Public so that tests can read the extra off the started intent.
         */
        const val EXTRA_THEME_PACKAGE = "theme_package"
    }
}
