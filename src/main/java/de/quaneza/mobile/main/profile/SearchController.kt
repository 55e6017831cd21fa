/*
 * Provides the shared search screen that subclasses complete with a view model, a results adapter
 * and showResults. onCreateView replaces the toolbar title with a search field and assigns
 * etSearch and ivClearSearch. onViewCreated then binds the content views, connects text changes to
 * viewModel.search and subscribes to the view model's state. onAttach focuses the field and opens
 * the keyboard. Each state update sets the error message, empty container, result list and
 * progress indicator. The subscription and the text watcher end with the view.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.os.Bundle
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.search.SearchViewModel
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.focusAndShowKeyboard
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.MessageView
import kotlin.jvm.JvmOverloads

abstract class SearchController<S, T> @JvmOverloads constructor(
        args: Bundle? = null)
    : TitledLayoutController(args, R.layout.search_controller) {

    abstract val viewModel: SearchViewModel<S, T>

    private lateinit var etSearch: EditText
    private lateinit var ivClearSearch: ImageView
    protected lateinit var resultsRecyclerView: RecyclerView

    private lateinit var emptyContainer: ViewGroup
    private lateinit var errorMessageView: MessageView
    private lateinit var progressView: View

    /**
     * Kept so onDestroyView can unregister the same watcher from etSearch.
     */
    private lateinit var textChangedAddress: TextWatcher

    /**
     * Results are only replaced on SUCCESS, with the matches, or on EMPTY, with an empty list.
     * During LOADING or ERROR the previous results stay on screen.
     */
    private fun observeState() {
        viewModel
                .stateObservable
                .subscribe { state ->
                    when (state.state) {
                        SearchViewModel.SearchStatus.ERROR -> {
                            // The retry action repeats the search with whatever text the field
                            // holds at that moment.
                            errorMessageView.showMessageResWithListener(R.string.App_Error) {
                                viewModel.search(etSearch.text.toString())
                            }
                        }
                        else -> errorMessageView.collapse()
                    }

                    if (state.state == SearchViewModel.SearchStatus.EMPTY) {
                        emptyContainer.show()
                        showResults(listOf())
                    } else {
                        emptyContainer.hide()
                    }

                    if (state.state == SearchViewModel.SearchStatus.SUCCESS) {
                        showResults(state.result.matches)
                    }

                    // The progress indicator is visible for LOADING only.
                    progressView.setVisible(state.state == SearchViewModel.SearchStatus.LOADING)
                }
                .addTo(destroyViewDisposables)
    }

    abstract fun showResults(results: List<T>)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedViewState)

        // A null owner screen or toolbar skips the toolbar changes, but the search field is still
        // inflated and assigned.
        val toolbar = getOwnerScreen()?.getToolbar()

        // The search field replaces the toolbar title
        val toolbarView = LayoutInflater
                .from(controllerContext)
                .inflate(R.layout.toolbar_search, toolbar, false)
        // These come from the toolbar layout and must be set here, before onViewCreated and
        // onAttach use them.
        etSearch = toolbarView.findViewById(R.id.etSearch)
        ivClearSearch = toolbarView.findViewById(R.id.ivClearSearch)

        // The toolbar menu is hidden and cleared, so the search field is the only toolbar content.
        toolbar?.findViewById<View>(R.id.ottoToolbarMenuContainer)?.hide()
        toolbar?.clearMenu()
        toolbar?.setTitle(toolbarView)

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        etSearch.focusAndShowKeyboard()
    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        resultsRecyclerView = view.findViewById(R.id.resultsRecyclerView)

        emptyContainer = view.findViewById(R.id.emptyContainer)
        errorMessageView = view.findViewById(R.id.errorMessageView)
        progressView = view.findViewById(R.id.progress_bar)

        resultsRecyclerView.adapter = createResultsAdapter()
        ivClearSearch.setOnClickListener { etSearch.text.clear() }

        // Each text change starts a new search with the full current text; no delay or minimum
        // length is applied here.
        textChangedAddress = etSearch.addTextChangeCallback {
            viewModel.search(it)
        }

        observeState()
    }

    override fun onDestroyView(view: View) {
        // The watcher is removed and the keyboard hidden before super.onDestroyView, while
        // etSearch is still the field from this view's toolbar.
        etSearch.removeTextChangedListener(textChangedAddress)

        KeyboardUtils.hideKeyboard(etSearch)

        super.onDestroyView(view)
    }

    abstract fun createResultsAdapter(): RecyclerView.Adapter<*>
}
