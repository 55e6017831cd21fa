/*
 * Extension helpers for Conductor controllers and routers. They read arguments and strings,
 * install a toolbar close button, log analytics events and screens, and run navigation
 * transactions that default to slide transitions. They also share a PDF file and create ViewModels
 * lazily. Context comes from the controller's activity, which is null when the controller is not
 * attached; in that case getControllerString returns null and shareFile does nothing.
 */
@file:JvmName("ControllerKt")

package de.quaneza.mobile.deeplinks.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.MainThread
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.AnalyticsEvent
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.widget.ViewModelController
import de.quaneza.ui.toolbar.OttoToolbar
import java.io.File

/**
 * The MIME type used for both the send intent and the save intent in shareFile.
 */
const val PDF_MIME_TYPE = "application/pdf"

/**
 * Reads args[argName] and casts it to the reified T. A wrong type, or a missing key when T is
 * non-null, fails at the cast.
 */
inline fun <reified T> Controller.getControllerArg(argName: String): T = args[argName] as T

/**
 * The controller's activity, or null while the controller is not attached to one.
 */
val Controller.controllerContext: Context?
    get() = activity

fun Controller.getControllerString(@StringRes resId: Int): String? {
    return controllerContext?.let { context ->
        context.getString(resId)
    }
}

/**
 * Inflates the close menu with the toolbar as layout parent but without attaching it, then hands
 * it to the toolbar. Tapping toolbarClose calls closeAction.
 */
fun ViewModelController.setupCloseToolbar(inflater: LayoutInflater, view: View, closeAction: () -> Unit) {
    val toolbar = view.findViewById<OttoToolbar>(R.id.toolbar)
    val menu = inflater.inflate(R.layout.toolbar_menu_close, toolbar, false)
    val closeButton = menu.findViewById<View>(R.id.toolbarClose)
    closeButton.setOnClickListener { closeAction() }
    toolbar.setMenu(menu)
}

fun Controller.sendEvent(event: AnalyticsEvent) {
    AnalyticsTracker.getInstance(activity).logEvent(event)
}

/**
 * The push handler animates this push and the pop handler runs when the controller is later
 * popped. Both default to a new SlideTransition.
 */
fun Router.pushController(
    controller: Controller,
    pushChangeHandler: ControllerChangeHandler = SlideTransition(),
    popChangeHandler: ControllerChangeHandler = SlideTransition()
) {
    pushController(
        RouterTransaction
            .with(controller)
            .pushChangeHandler(pushChangeHandler)
            .popChangeHandler(popChangeHandler)
    )
}

/**
 * A null screenName skips tracking entirely.
 */
fun Controller.navigateTo(screenName: String?) {
    screenName ?: return
    AnalyticsTracker.getInstance(activity).trackControllerScreen(this, screenName)
}

/**
 * Builds the same transaction as pushController, but setRoot replaces the whole back stack with
 * controller as its only entry.
 */
fun Router.setRootController(
    controller: Controller,
    pushChangeHandler: ControllerChangeHandler = SlideTransition(),
    popChangeHandler: ControllerChangeHandler = SlideTransition()
) {
    setRoot(
        RouterTransaction
            .with(controller)
            .pushChangeHandler(pushChangeHandler)
            .popChangeHandler(popChangeHandler)
    )
}

fun Controller.shareFile(file: File, requestCode: Int) {
    // Without an activity there is no context for FileProvider or the chooser, so the function
    // returns without doing anything.
    val context = activity ?: return

    val fileName = file.name
    // getUriForFile throws IllegalArgumentException when file lies outside the paths configured
    // for this authority.
    val fileUri = FileProvider.getUriForFile(
            activity!!,
            "de.quaneza.mobile.fileprovider",
            file
    )

    val intent = Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_STREAM, fileUri)
        .setType(PDF_MIME_TYPE)

    // A create-document intent titled with the file name, offered beside the share targets so the
    // user can also save the PDF.
    val saveIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
    saveIntent.type = PDF_MIME_TYPE
    saveIntent.putExtra(Intent.EXTRA_TITLE, fileName)
    saveIntent.addCategory(Intent.CATEGORY_OPENABLE)

    // The chooser lists the apps that accept the send intent and adds saveIntent as an extra
    // initial entry.
    val shareIntent = Intent.createChooser(intent, fileName)
        .apply { putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(saveIntent)) }

    // Every activity that can handle the share intent gets read access to the content URI, so
    // the chosen target can open the file.
    val resInfoList = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    for (resolveInfo in resInfoList) {
        val packageName = resolveInfo.activityInfo.packageName
        context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The result comes back to this controller under requestCode.
    startActivityForResult(shareIntent, requestCode)
}

/**
 * Returns a Lazy that fetches or creates VM on first access and then caches it. The owner defaults
 * to this controller and the factory to the application's AndroidViewModelFactory. Both producers
 * run only at that first access, which must happen on the main thread.
 */
@MainThread
inline fun <reified VM : ViewModel> ViewModelController.viewModelFor(
        noinline ownerProducer: () -> ViewModelStoreOwner = { this },
        noinline factoryProducer: () -> ViewModelProvider.Factory = {
            ViewModelProvider.AndroidViewModelFactory.getInstance(getOttoApplication()!!)
        }

) = ViewModelLazy(VM::class, { ownerProducer().viewModelStore }, factoryProducer)
