/*
 * Hosts the FAQ screen: it builds the view model from the FAQ repository and the profile
 * interactor, fills a RecyclerView with a FaqAdapter, and reacts to the view model's state and
 * event streams. onViewCreated wires the views and toolbar, subscribes to both streams, then
 * starts load(false); pull to refresh and the error retry call load(true) instead. Loaded states
 * replace the adapter's items, Failed shows an error message, and a Refresh event pushes a
 * FaqFragment. The search button logs an analytics event and calls refresh() on the view model.
 */
package de.quaneza.mobile.main.profile.faq

import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.FaqSearchStartEvent
import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.data.profile.faq.FaqViewModel
import de.quaneza.mobile.data.profile.faq.GetFaqItemsUseCase
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.widget.MessageView
import io.reactivex.disposables.Disposable

class FaqController @JvmOverloads constructor(args: Bundle? = null) : TitledLayoutController(args, R.layout.faq_controller) {

    private lateinit var searchBtn: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var faqRecyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var errorMessageView: MessageView

    private var subscription: Disposable? = null
    private val screenName: String = "faq"

    /**
     * Created lazily on the first access to value; the factory chains the FAQ repository and a
     * profile source into GetFaqItemsUseCase.
     */
    private val viewModel: Lazy<FaqViewModel> = viewModelFor {
        val repository = ServiceLocator2.provideFaqRepository()
        val profileSource = InteractorProfileSource(ServiceLocator2.provideProfileInteractor())
        val useCase = GetFaqItemsUseCase(repository, profileSource)
        FaqViewModel.Factory(useCase)
    }

    /**
     * Returns the fixed screen name used as this controller's tracking name.
     */
    override val trackingName: String get() {
        return screenName
    }

    override fun onViewCreated(view: View, context: Context) {
        faqRecyclerView = view.findViewById(R.id.faqRecyclerView)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        errorMessageView = view.findViewById(R.id.errorMessageView)

        setupToolbar(context, context.getString(R.string.Profile_FAQ))

        faqRecyclerView.adapter = FaqAdapter()
        // Insets the list divider on the left and right by benefits_padding, or by 0 when
        // resources is null.
        val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            val padding = resources?.getDimensionPixelSize(R.dimen.benefits_padding) ?: 0
            setDrawable(InsetDrawable(ContextCompat.getDrawable(context, R.drawable.ic_list_divider), padding, 0, padding, 0))
        }
        faqRecyclerView.addItemDecoration(decoration)

        swipeRefreshLayout.setColorSchemeColors(context.getThemeColor(R.attr.colorPrimary))
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh)

        observeViewModel()
        viewModel.value.load(false)
    }

    private fun onRefresh() {
        viewModel.value.load(true)
    }

    private fun setupToolbar(context: Context, title: String) {
        // Without an owner screen the toolbar is left untouched, and titleTextView and searchBtn
        // stay unassigned.
        val screen = getOwnerScreen() ?: return
        val toolbar = screen.getToolbar()
        val toolbarTitle = LayoutInflater.from(context).inflate(R.layout.toolbar_two_line, toolbar, false)
        titleTextView = toolbarTitle.findViewById(R.id.twoLineTitle)
        titleTextView.text = title
        // The inflated menu layout is cast to ImageView, so its root view must be an ImageView.
        searchBtn = LayoutInflater.from(context).inflate(R.layout.benefits_toolbar_menu, toolbar, false) as ImageView
        searchBtn.setOnClickListener { onSearchClick(context, it) }

        toolbar.setTitle(toolbarTitle)
        toolbar.setMenu(searchBtn)
    }

    private fun onSearchClick(context: Context, view: View) {
        AnalyticsTracker.getInstance(context).logEvent(FaqSearchStartEvent())
        viewModel.value.refresh()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Disposes only the subscription field; the stream subscriptions from observeViewModel go
        // into destroyViewDisposables.
        subscription?.dispose()
    }

    /**
     * Reads the lazy view model, creating it on first use.
     */
    private val viewModel2: FaqViewModel
        get() = viewModel.value

    private fun observeViewModel() {
        viewModel2.state
            .subscribe { handleState(it) }
            .addTo(destroyViewDisposables)

        viewModel2.events
            .subscribe { handleEvent(it) }
            .addTo(destroyViewDisposables)
    }

    private fun handleState(state: FaqViewModel.State) {
        // The refresh spinner shows only while the state is Loading, so every other state hides
        // it.
        swipeRefreshLayout.isRefreshing = state is FaqViewModel.State.Loading

        when (state) {
            is FaqViewModel.State.Failed -> showError()
            else -> errorMessageView.collapse()
        }

        // Only a Loaded state touches the adapter; any other state leaves the rows from the last
        // successful load on screen.
        when (state) {
            is FaqViewModel.State.Loaded -> (faqRecyclerView.adapter as FaqAdapter).items = state.result
            else -> Unit
        }
    }

    private fun handleEvent(event: FaqViewModel.Transition) {
        // Refresh is the only transition handled here, and it opens the support FAQ screen.
        when (event) {
            is FaqViewModel.Transition.Refresh -> openSupportFaq()
        }
    }

    private fun showError() {
        // The retry action reloads with true, the same as pull to refresh.
        errorMessageView.showMessageResWithListener(R.string.App_Error) {
            viewModel.value.load(true)
        }
    }

    private fun openSupportFaq() {
        // The new controller's target is this controller's parent, and it slides in on push and
        // out on pop.
        val controller = FaqFragment()
        controller.setTargetController(getParentController())
        router.pushController(RouterTransaction.with(controller)
            .popChangeHandler(SlideTransition())
            .pushChangeHandler(SlideTransition()))
    }
}
