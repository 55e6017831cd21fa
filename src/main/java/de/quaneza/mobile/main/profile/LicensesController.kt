/*
 * Screen listing third-party libraries, each with a link to its license text. The list lives in
 * the adapter's init block, sorted by name, so nothing is loaded from outside. Tapping a row opens
 * that library's URL in a WebViewDialog shown on top of this controller.
 */
package de.quaneza.mobile.main.profile

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.WebViewDialog

/** Controller listing the licenses of the used libraries. */
class LicensesController : ProfileDetailController() {
    /**
     * Null, so this screen has no tracking name.
     */
    override val trackingName: String? = null

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup) =
        inflater.inflate(R.layout.profile_licenses_controller, container, false).apply {
            findViewById<RecyclerView>(R.id.licensesRecyclerView).apply {
                layoutManager = LinearLayoutManager(container.context)
                adapter = LicenseAdapter()
                addItemDecoration(
                    DividerItemDecoration(container.context, DividerItemDecoration.VERTICAL).apply {
                        // If the divider drawable cannot be loaded, the divider keeps its default
                        // drawable.
                        ContextCompat.getDrawable(container.context, R.drawable.ic_list_divider)
                            ?.let { setDrawable(it) }
                    }
                )
            }
        }

    /**
     * Returns false, since the list is built locally by the adapter.
     */
    override fun shouldLoadOnCreate() = false

    /**
     * String resource used as this screen's title.
     */
    override fun getSubmitTitleResId() = R.string.Profile_Licenses

    /**
     * Inner class, so a view holder can reach this@LicensesController to show the dialog.
     */
    private inner class LicenseAdapter : RecyclerView.Adapter<LicenseAdapter.LicenseViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LicenseViewHolder {
            return LicenseViewHolder(parent)
        }

        override fun onBindViewHolder(holder: LicenseViewHolder, position: Int) {
            val license = licenses[position]
            holder.bind(license.first, license.second)
        }

        override fun getItemCount(): Int {
            return licenses.size
        }

        inner class LicenseViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.profile_licenses_item, parent, false)) {
            fun bind(name: String?, url: String?) {
                (itemView as TextView).text = name
                itemView.setOnClickListener { openLicenseUrl(url) }
            }

            private fun openLicenseUrl(url: String?) {
                // Throws NullPointerException on a null url; addLicense only accepts non-null
                // strings.
                WebViewDialog(url!!).showInParent(this@LicensesController)
            }
        }

        /**
         * Declared before the init block on purpose: property initializers and init blocks run in
         * source order, so moving this below init leaves it null when addLicense runs.
         */
        private val licenses = ArrayList<Pair<String, String>>()

        init {
            addLicense("JWTDecode", "https://raw.githubusercontent.com/auth0/JWTDecode.Android/master/LICENSE")
            addLicense("Gson", "https://raw.githubusercontent.com/google/gson/master/README.md")
            addLicense("Retrofit", "https://raw.githubusercontent.com/square/retrofit/master/LICENSE.txt")
            addLicense("OkHttp", "https://raw.githubusercontent.com/square/okhttp/master/LICENSE.txt")
            addLicense("Socket.IO", "https://raw.githubusercontent.com/socketio/socket.io-client-java/master/LICENSE")
            addLicense("RxAndroid", "https://raw.githubusercontent.com/ReactiveX/RxAndroid/2.x/LICENSE")
            addLicense("RxJava", "https://raw.githubusercontent.com/ReactiveX/RxJava/2.x/LICENSE")
            addLicense("Conductor", "https://raw.githubusercontent.com/bluelinelabs/Conductor/develop/LICENSE.txt")
            addLicense("Picasso", "https://raw.githubusercontent.com/square/picasso/master/LICENSE.txt")
            addLicense("Android PdfViewer", "https://raw.githubusercontent.com/barteksc/AndroidPdfViewer/master/LICENSE")
            addLicense("PhotoView", "https://raw.githubusercontent.com/chrisbanes/PhotoView/master/LICENSE")
            addLicense("ExpandableLayout", "https://raw.githubusercontent.com/cachapa/ExpandableLayout/master/LICENSE.txt")
            addLicense("SLF4J", "https://raw.githubusercontent.com/qos-ch/slf4j/master/LICENSE.txt")
            addLicense("Crashlytics", "https://firebase.google.com/terms/crashlytics")
            addLicense("Ticker", "https://raw.githubusercontent.com/robinhood/ticker/master/LICENSE.txt")
            addLicense("Material Tap Target Prompt", "https://raw.githubusercontent.com/sjwall/MaterialTapTargetPrompt/master/LICENSE")
            addLicense("Confetti", "https://raw.githubusercontent.com/jinatonic/confetti/master/README.md")
            addLicense("Flex Layout", "https://github.com/google/flexbox-layout/blob/master/LICENSE")
            // String.compareTo is case-sensitive and compares character codes, so "PhotoView"
            // sorts before "Picasso" because 'h' comes before 'i'.
            licenses.sortWith { left, right -> compareByName(left, right) }
        }

        private fun compareByName(
            left: Pair<String, String>,
            right: Pair<String, String>
        ): Int {
            // A null name would be compared as an empty string and so sort ahead of every other
            // name.
            return left.first.orEmpty().compareTo(right.first.orEmpty())
        }

        private fun addLicense(name: String, url: String) {
            licenses.add(Pair(name, url))
        }
    }
}
