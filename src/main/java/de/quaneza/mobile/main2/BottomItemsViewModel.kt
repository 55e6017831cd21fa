package de.quaneza.mobile.main2

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

/**
 * The bottom bar of the main screen: its items and the unread counts of its tabs. The counts are
 * followed from [markAllSeen] (the main screen is shown: all counts are fetched anew) until
 * [markUnreadSeen] (the main screen is left).
 */
class BottomItemsViewModel(
    private val itemsUseCase: BottomItemsUseCase,
    private val unreadTracker: UnreadBadgeTracker
) : LegacyView {

    private val itemsSubject = BehaviorSubject.create<List<BottomItem>>()
    private val unreadSubject = BehaviorSubject.create<UnreadBadgeTracker.UnreadCounts>()
    private val disposables = CompositeDisposable()
    private var unreadSubscription: Disposable? = null

    val itemsStream: Observable<List<BottomItem>> = itemsSubject

    val unreadStream: Observable<UnreadBadgeTracker.UnreadCounts> = unreadSubject

    override fun getState(): Any? = null

    override fun setState(state: Any?) {
    }

    override fun refresh() {
        disposables.clear()
        unreadSubscription?.dispose()
        unreadSubscription = null
    }

    fun loadItems() {
        itemsUseCase.getItems()
            .subscribe(itemsSubject::onNext, DebugLog::logException)
            .addTo(disposables)
    }

    fun markAllSeen() {
        unreadSubscription?.dispose()
        unreadSubscription = unreadTracker.observeUnreadCounts()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(unreadSubject::onNext, DebugLog::logException)
    }

    fun markUnreadSeen() {
        unreadSubscription?.dispose()
        unreadSubscription = null
    }
}
