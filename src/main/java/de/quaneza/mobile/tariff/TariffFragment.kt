/*
 * Lists tariffs in a RecyclerView driven by a TariffListViewModel's state stream, with a button
 * that opens a premium calculator page. newInstance stores a toolbar flag and an optional deeplink
 * in the arguments; onCreateView reads the flag, and onViewCreated binds views and subscribes. The
 * INITIAL state triggers the first load, so loading starts only once the stream is observed, and
 * the error state offers a retry that reloads. Row taps and the calculate button each open a URL
 * and track an analytics event.
 */
package de.quaneza.mobile.tariff

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.TariffCategoryOpenEvent
import de.quaneza.mobile.analytics.events.TariffsCalculateEvent
import de.quaneza.mobile.data.tariff.TariffClass
import de.quaneza.mobile.data.tariff.TariffListViewModel
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.MasterDetailController
import de.quaneza.mobile.main.ToolbarOptions
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.support.ValueCallback
import de.quaneza.mobile.navigation.BaseFragment
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.ErrorView
import de.quaneza.ui.toolbar.OttoToolbar

class TariffFragment : BaseFragment(R.layout.tariffs_fragment), ToolbarOptions {
    companion object {
        /**
         * Both arguments are optional; with the defaults the fragment hides its own toolbar and
         * stores a null deeplink.
         */
        fun newInstance(showToolbar: Boolean = false, deeplink: Uri? = null) : TariffFragment {
            val fragment = TariffFragment()
            val args = BundleBuilder()
                .putBoolean(SHOW_TOOLBAR_KEY, showToolbar)
                .putParcelable(DEEPLINK_KEY, deeplink)
            fragment.arguments = args.build()
            return fragment
        }

        private const val SHOW_TOOLBAR_KEY = "show_toolbar"
        private const val DEEPLINK_KEY = "deeplink"
    }

    override fun getTitle(): String? = "tariff_list"
    override fun createComponents(): List<LegacyView> = listOf(tariffViewModel)

    /**
     * Both fields are built with the fragment, not per view, so the same view model and adapter
     * are reused each time the view is created.
     */
    private val tariffViewModel = TariffListViewModel(ServiceLocator2.provideTariffInteractor())
    private val adapter = TariffAdapter(ValueCallback<TariffClass> {
        Navigator.openUrl(activity, it.url)
        AnalyticsTracker.getInstance(activity).track(TariffCategoryOpenEvent(it))
    })

    private lateinit var tariffListRecycler: RecyclerView
    private lateinit var tariffListProgressBar: ProgressBar
    private lateinit var tariffListCalculate: Button
    private lateinit var tariffListErrorMessage: ErrorView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The non-null assertion relies on the base class always inflating the layout passed to
        // its constructor.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!

        val tariffListToolbar = view.findViewById<OttoToolbar>(R.id.tariffListToolbar)
        // With the flag set, the fragment shows its own toolbar whose back button delegates to the
        // activity; otherwise it hides it and, only when hosted by a MasterDetailController, sets
        // that controller's detail title instead.
        if (requireArguments().getBoolean(SHOW_TOOLBAR_KEY)) {
            tariffListToolbar.show()
            tariffListToolbar.setOnBackButtonClickListener{ activity?.onBackPressed() }
            tariffListToolbar.setBackButtonVisible(true)
        } else {
            tariffListToolbar.hide()
            (controller as? MasterDetailController)?.getToolbar()?.setDetailTitle(R.string.Tariff_TariffsTitle)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tariffListCalculate = view.findViewById(R.id.tariffListCalculate)
        tariffListRecycler = view.findViewById(R.id.tariffListRecycler)
        tariffListProgressBar = view.findViewById(R.id.tariffListProgressBar)
        tariffListErrorMessage = view.findViewById(R.id.tariffListErrorMessage)

        tariffListCalculate.setOnClickListener {
            Navigator.openUrlResource(activity, R.string.Tariffs_CalculatePremium_Url)
            AnalyticsTracker.getInstance(activity).track(TariffsCalculateEvent())
        }

        tariffListRecycler.layoutManager = LinearLayoutManager(activity)
        tariffListRecycler.adapter = adapter

        observeTariffs()
    }

    private fun observeTariffs() {
        tariffViewModel.getStateStream()
            .subscribe {
                val state = it.state
                when (state) {
                    // Seeing INITIAL starts the load, so the request comes from the observer
                    // rather than from construction.
                    TariffListViewModel.State.INITIAL ->  tariffViewModel.loadTariffs()
                    TariffListViewModel.State.LOADING -> tariffListProgressBar.show()
                    TariffListViewModel.State.SUCCESS -> {
                        tariffListRecycler.show()
                        tariffListCalculate.show()
                        // A null tariff list becomes an empty one, and the ArrayList copy gives
                        // the adapter a list of its own.
                        adapter.setItems(ArrayList(it.tariffs ?: listOf()))
                        tariffListProgressBar.hide()
                    }
                    TariffListViewModel.State.ERROR -> {
                        tariffListProgressBar.hide()
                        tariffListRecycler.hide()
                        tariffListCalculate.hide()
                        // The retry hides the error view and reloads; when the model then reports
                        // LOADING and SUCCESS, those branches bring back the spinner, list and
                        // calculate button.
                        tariffListErrorMessage.showMessageResWithAction(R.string.App_Error) {
                            tariffListErrorMessage.hide()
                            tariffViewModel.loadTariffs()
                        }
                    }
                    else -> { }
                }
            }.addTo(destroyDisposables)
    }

    override fun isToolbarHidden(): Boolean {
        return super.isToolbarHidden()
    }
}
