/*
 * Lets the user find an address by typing into a search field placed in the parent's toolbar, with
 * autocomplete suggestions listed below it. Each text change goes to the autocomplete view model,
 * whose state stream drives the progress bar, the empty hint and the adapter, and the latest query
 * is written back into args. A picked suggestion comes back through accept, which fills the field
 * and hands the address to the lazy value for saving. Emissions of the lazy value's address
 * subject show an error whose action re-runs the current query. Views are bound in onCreateView
 * and onViewCreated, and the text watcher is removed again in onDestroyView.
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
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.address.AutoCompleteAddressViewModel
import de.quaneza.mobile.address.QueryFormatter
import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.support.SearchHighlighter
import de.quaneza.mobile.support.ValueCallback
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.focusAndShowKeyboard
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.widget.LazyValueFragment

class AddressSearchController(args: Bundle? = null) : LazyValueFragment<AddressChangeController>(
    args, R.layout.profile_address_full_controller
), ValueCallback<Address> {

    private lateinit var etAddress: EditText
    private lateinit var ivClearAddress: ImageView
    private lateinit var textChangedAddress: TextWatcher
    private lateinit var pbSuggestions: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: AddressSuggestionAdapter

    /**
     * Created once with the controller instance, so every view this controller inflates shares it;
     * it is also the only entry returned from createViewModels.
     */
    private val autoCompleteViewModel = AutoCompleteAddressViewModel(
        ServiceLocator2.provideDoctorInteractor(),
        QueryFormatter(),
        DefaultSchedulers()
    )

    override val trackingName: String = "profile_address_auto"

    /**
     * Seeds the search field: the text is stored in args under EXTRA_CURRENT_PREFIX and read back
     * in onViewCreated.
     */
    constructor(currAddr: String)
        : this(BundleBuilder().putString(EXTRA_CURRENT_PREFIX, currAddr).getBundle())

    override fun createViewModels(): List<LegacyView> {
        return listOf(
            autoCompleteViewModel
        )
    }

    private fun observeViewModel() {
        // Both subscriptions go into destroyViewDisposables, so they last only as long as the
        // current view; when lazyValue is null the address subject is not observed at all.
        autoCompleteViewModel.observeState().subscribe(::onSuggestionsState).addTo(destroyViewDisposables)
        lazyValue?.run {
            addressSubject.subscribe { onErrorState(this) }
                .addTo(this@AddressSearchController.destroyViewDisposables)
        }
    }

    private fun onSuggestionsState(result: AutoCompleteAddressViewModel.StateResult) {
        val (state, suggestions, query) = Triple(result.state, result.suggestions, result.currPrefix)
        pbSuggestions.setVisible(state == AutoCompleteAddressViewModel.SearchState.LOADING)
        // Keeps the latest query in args, so a view created later starts from it rather than from
        // the text passed to the constructor.
        args.putString(EXTRA_CURRENT_PREFIX, query)
        // While loading, the empty hint keeps whatever visibility it had before. Example: SUCCESS
        // with query "Ber" and no suggestions shows it, while "Be" with no suggestions keeps it
        // hidden.
        if (state != AutoCompleteAddressViewModel.SearchState.LOADING) {
            val hasErrors =
                state == AutoCompleteAddressViewModel.SearchState.ERROR || state == AutoCompleteAddressViewModel.SearchState.SUCCESS
            val hasQuery = query.isNotEmpty()
            val hasSuggestions = suggestions.isNotEmpty()
            val moreThan2l = query.length >= 3

            // The empty hint only shows for a finished search of at least 3 characters without results
            val showEmpty = hasErrors && hasQuery && !hasSuggestions && moreThan2l

            tvEmpty.setVisible(showEmpty)
        }
        // The adapter gets the prefix along with the items in every state, loading included.
        adapter.setItems(result.currPrefix, result.suggestions)
    }

    private fun onErrorState(x: AddressChangeController) {
        // The error's action submits whatever text is currently in the field as a new query.
        x.showErrorMessage(this::onManualSubmit)
    }

    private fun onManualSubmit(view: View) {
        autoCompleteViewModel.onQueryChanged(etAddress.text.toString())
    }

    private fun onClearClicked(view: View) {
        etAddress.text.clear()
    }

    private fun onManualInputClicked(view: View) {
        lazyValue?.pushChildController()
    }

    private fun setAddressText(s: String) {
        etAddress.setText(s)
        etAddress.setSelection(s.length)
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        // Saved text under KEY_QUERY replaces what the field shows; an absent key leaves the field
        // empty.
        setAddressText(savedViewState.getString(KEY_QUERY, ""))
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        outState.putString(KEY_QUERY, etAddress.text.toString())
    }

    override fun accept(item: Address) {
        setAddressText(item.toFullAddress())
        lazyValue?.saveAddress(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedViewState)
        val controller = lazyValue?.mainController
        val toolbar = controller?.getToolbar()
        // The search field and the clear button live in a title view set on the parent's toolbar,
        // so they are bound only when that toolbar exists; onViewCreated then uses both lateinit
        // fields.
        if (toolbar != null) {
            val titleView = inflater.inflate(
                R.layout.profile_full_address_title,
                container,
                false
            )
            toolbar.setTitle(titleView)
            etAddress = titleView.findViewById(R.id.etAddress)
            ivClearAddress = titleView.findViewById(R.id.ivClearAddress)
        }
        return view
    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)
        val rvAddresses = view.findViewById<RecyclerView>(R.id.rvAddressSuggestions)
        val tvManualInput = view.findViewById<View>(R.id.tvManualInput)
        pbSuggestions = view.findViewById(R.id.pbSuggestions)
        tvEmpty = view.findViewById(R.id.tvEmpty)

        lazyValue?.hideAddressError()
        adapter = AddressSuggestionAdapter(
            SearchHighlighter(ContextCompat.getColor(context, R.color.dark)),
            this
        )
        rvAddresses.adapter = adapter

        ivClearAddress.setOnClickListener(::onClearClicked)

        // The text is set before the watcher is attached two lines below, so this initial value is
        // not sent to onQueryChanged by the watcher.
        setAddressText(args.getString(EXTRA_CURRENT_PREFIX, ""))
        etAddress.focusAndShowKeyboard()
        textChangedAddress = etAddress.addTextChangeCallback(autoCompleteViewModel::onQueryChanged)
        tvManualInput.setOnClickListener(::onManualInputClicked)
        observeViewModel()
        autoCompleteViewModel.observeQueries()
    }

    override fun onDestroyView(view: View) {
        // Detaches the watcher added in onViewCreated and hides the keyboard opened there before
        // the base class tears the view down.
        etAddress.removeTextChangedListener(textChangedAddress)
        KeyboardUtils.hideKeyboard(etAddress)
        super.onDestroyView(view)
    }

    private companion object {
        const val KEY_QUERY = "key_query"
        const val EXTRA_CURRENT_PREFIX = "current_address"
    }
}
