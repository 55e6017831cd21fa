/*
 * Shows a single web page inside a titled screen and keeps the page's navigation inside this
 * controller. The factory methods pack the URL and toolbar options into the args Bundle, and the
 * lifecycle reads them back: onViewCreated wires the web view and starts loading, onAttach styles
 * the toolbar, and onDestroyView tears the web view down. One WebViewClient shares the progress
 * bar and error view with loadPage. It hides the progress bar when a page finishes, shows a retry
 * message on main-frame errors, and sends mail, phone and document links to other apps.
 */
package de.quaneza.mobile.main.profile

import android.annotation.SuppressLint
import android.content.Context
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import de.quaneza.mobile.R
import de.quaneza.mobile.main.TitledController
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.widget.MessageView

class ProfileWebController(args: Bundle? = null) : TitledController(args) {

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "title"
        private const val ARG_TOOLBAR_COLOR = "toolbar_color"
        private const val ARG_TOOLBAR_ICON = "toolbar_icon"
        private const val ARG_TOOLBAR_TINT = "toolbar_tint"
        private const val ARG_STATUSBAR_DARK = "statusbar_dark"
        private const val ARG_ALLOW_JS = "allow_js"

        /**
         * An Int option left at -1 means "not set", and onAttach then leaves that toolbar
         * property unchanged.
         */
        fun create(url: String, title: String? = null, toolbarColor: Int = -1, toolbarIcon: Int = -1, toolbarTint: Int = -1, allowJs: Boolean = false, switchStatusBarToDark: Boolean = false) =
                ProfileWebController(url, title, toolbarColor, toolbarIcon, toolbarTint, allowJs, switchStatusBarToDark)

        /**
         * Unlike create, the title passed on here is never null: an unset title (-1) or a null
         * context gives an empty string, so onAttach always calls setTitle. A null context also
         * makes the URL empty.
         */
        fun createFromResources(context: Context?, url: Int, title: Int = -1, toolbarColor: Int = -1, toolbarIcon: Int = -1, toolbarTint: Int = -1, allowJs: Boolean = false, switchStatusBarToDark: Boolean = false) =
                ProfileWebController(
                        context?.getString(url) ?: "",
                        if (title != -1 && context != null) context.getString(title) ?: "" else "",
                        toolbarColor,
                        toolbarIcon,
                        toolbarTint,
                        allowJs,
                        switchStatusBarToDark)
    }

    private var customTitle: String? = null
    private var progressBar: ProgressBar? = null
    private lateinit var errorMessage: MessageView

    private lateinit var webview: WebView

    /**
     * Uses progressBar and errorMessage, so it must only receive callbacks after onViewCreated has
     * assigned them.
     */
    private val webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            progressBar?.visibility = View.GONE
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Failures of sub-resources such as images or scripts are ignored; only a failed main
            // document switches to the error state.
            if (request != null && request.isForMainFrame) {
                // Replaces the web view's own error page with an empty document, so only the
                // MessageView is visible.
                view?.loadData("<html></html>", "text/html", null)

                progressBar?.visibility = View.GONE

                // The retry action runs loadPage again, which collapses this message and reloads
                // the original URL from args.
                errorMessage.showMessageResWithListener(R.string.App_Error) { loadPage() }
            }
        }

        // Both overloads route to handleUri, one for string URLs and one for WebResourceRequest.
        // Returning false, also for a null URL, lets the web view load the link itself.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return url?.run { handleUri(Uri.parse(this)) } ?: false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return request?.url?.run { handleUri(this) } ?: false
        }

        // Mail, phone and document links are handed to other apps
        private fun handleUri(uri: Uri): Boolean {
            val url = uri.toString()
            if (url.startsWith("mailto:")) {
                Navigator.sendEmail(activity, MailTo.parse(url))
                return true
            }

            if (url.startsWith("tel:")){
                // For example, "tel:123" dials "123".
                Navigator.dialPhone(activity, url.removePrefix("tel:"))
                return true
            }

            // This is only a suffix check, so "file.pdf?x=1" does not match and loads inside the
            // web view.
            if (url.endsWith(".pdf") || url.endsWith(".asc")) {
                Navigator.openUrl(activity, url)

                return true
            }

            return false
        }
    }

    /**
     * Every option is stored in the args Bundle, so the controller can be rebuilt from the Bundle
     * constructor alone.
     */
    private constructor(url: String, title: String? = null, toolbarColor: Int = -1, toolbarIcon: Int = -1, toolbarTint: Int = -1, allowJs: Boolean = false, switchStatusBarToDark: Boolean = false)
            : this(BundleBuilder()
            .putString(ARG_URL, url)
            .putString(ARG_TITLE, title)
            .putInt(ARG_TOOLBAR_COLOR, toolbarColor)
            .putInt(ARG_TOOLBAR_ICON, toolbarIcon)
            .putInt(ARG_TOOLBAR_TINT, toolbarTint)
            .putBoolean(ARG_STATUSBAR_DARK, switchStatusBarToDark)
            .putBoolean(ARG_ALLOW_JS, allowJs)
            .bundle)

    override val trackingName get() = customTitle

    // Back navigates inside the web view unless an error is shown or the toolbar back button was used
    override fun handleBack(): Boolean {
        // Reads whether the owner screen's toolbar back button is currently in its pressed state.
        // A missing screen or button counts as not pressed.
        val isBackPressed = getOwnerScreen()?.view?.findViewById<View>(R.id.ottoToolbarBackButton)?.isPressed ?: false
        if (errorMessage.isExpanded || isBackPressed || !webview.canGoBack()) {
            return super.handleBack()
        }

        webview.goBack()
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
        override fun onViewCreated(view: View, context: Context) {
        webview = view.findViewById(R.id.webview)
        progressBar = view.findViewById(R.id.progressBar)
        errorMessage = view.findViewById(R.id.errorMessage)

        // The client is set before loadPage below, so link handling and error handling already
        // apply to the first load.
        webview.webViewClient = webViewClient

        val webSettings = webview.settings

        // JavaScript is enabled only on request, while DOM storage is always on.
        if (args.getBoolean(ARG_ALLOW_JS, false)) {
            webSettings.javaScriptEnabled = true
        }

        webSettings.domStorageEnabled = true

        // errorMessage must already be assigned at this point, because loadPage collapses it.
        loadPage()
    }

    /**
     * Runs on every attach, so the toolbar is restyled each time the controller becomes visible. A
     * -1 option leaves that toolbar property as the owner screen has it.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        val titleString = args.getString(ARG_TITLE)

        if (titleString != null) {
            setTitle(titleString)
        }

        var backgroundColor = args.getInt(ARG_TOOLBAR_COLOR, -1)
        if (backgroundColor != -1) {
            setToolbarBackground(view.context, backgroundColor)
        }

        val icon = args.getInt(ARG_TOOLBAR_ICON, -1)
        if (icon != -1) {
            setToolbarLogo(view.context, icon)
        }

        val tint = args.getInt(ARG_TOOLBAR_TINT, -1)
        if (tint != -1) {
            setToolbarForegroundTint(view.context, tint)
        }

        // A true ARG_STATUSBAR_DARK selects light status bar icons; otherwise dark icons are set
        // explicitly, so a previous screen's choice is not carried over.
        if (args.getBoolean(ARG_STATUSBAR_DARK, false)) {
            getOwnerScreen()?.getToolbar()?.setStatusBarLightIcons()
        } else {
            getOwnerScreen()?.getToolbar()?.setStatusBarDarkIcons()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.profile_common_web_controller, container, false)
    }

    override fun onDestroyView(view: View) {
        // Passing true also clears the disk cache. The web view is destroyed before
        // super.onDestroyView.
        webview.clearCache(true)
        webview.destroy()

        super.onDestroyView(view)
    }

    /**
     * Shared by the first load in onViewCreated and the error retry. A missing URL argument loads
     * an empty string.
     */
    private fun loadPage() {
        progressBar?.visibility = View.VISIBLE
        errorMessage.collapse()

        webview.loadUrl(args.getString(ARG_URL, ""))
    }
}
