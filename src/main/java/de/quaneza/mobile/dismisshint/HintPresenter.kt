package de.quaneza.mobile.dismisshint

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.Resettable
import de.quaneza.mobile.pin2.PinStore
import de.quaneza.mobile.pin2.ServiceLocator
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Emits a hint state on resume, depending on the pin settings and the timeout.
 */
class HintPresenter(
	private val timeoutSeconds: Int,
	private val pinStore: PinStore,
	private val locator: ServiceLocator,
	private val dismissHint: Resettable
) : LegacyView {

	private var shownAt = 0L
	private var pending = false

	private val stateSubject = PublishSubject.create<HintState>()

	override fun refresh() {}

	sealed class HintState {
		class TimedOut(val timedOut: Boolean = false) : HintState()
	}

	fun observeState(): Observable<HintState> {
		return stateSubject
	}

	/**
	 * Returns true if we have timed out.
	 */
	private fun checkTimeout(now: Long): Boolean {
		// shownAt stays 0 until onPause runs, so there is no timeout before the first pause. With
		// timeoutSeconds 30 the limit is 30 * 1000 = 30000 ms; the product is a Long.
		return shownAt > 0 && now - shownAt >= timeoutSeconds * TIMEOUT_MILLIS
	}

	fun onResume(now: Long) {
		val authInteractor = locator.getAuthInteractor()
		val timedOut = checkTimeout(now)
		// Only a pause that cancel has not cleared since can disable the pin.
		if (pending && timedOut) {
			setPinEnabled(false)
		}
		if (!pinStore.isValidated() && pinStore.hasPin() && !authInteractor.isLoggedOut) {
			stateSubject.onNext(HintState.TimedOut(timedOut && !dismissHint.isReset()))
		}
		// Cleared on every resume, so a later resume without a new pause cannot disable the pin
		// again.
		pending = false
	}

	/**
	 * Marks the hint as pending and records the given time.
	 */
	fun onPause(time: Long) {
		pending = true
		shownAt = time
	}

	fun cancel() {
		pending = false
	}

	override fun getState(): Any? {
		return null
	}

	override fun setState(state: Any?) {
	}

	fun setPinEnabled(enabled: Boolean) {
		pinStore.setValidated(enabled)
	}

	private companion object {
		/**
		 * Milliseconds per second, used to convert the timeout.
		 */
		const val TIMEOUT_MILLIS = 1000L
	}
}
