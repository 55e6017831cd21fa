/*
 * Emits Dismissed on each dismiss call, first resetting the injected Resettable when asked to. It
 * holds no saved state, so getState returns null and setState ignores its input.
 */
package de.quaneza.mobile.dismisshint

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.Resettable
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Emits the hint dismissal state and optionally resets the hint use case.
 */
class DismissHintViewModel(
	private val dismissHintUseCase: Resettable
) : LegacyView {

	/**
	 * No replay: only observers already subscribed receive the event.
	 */
	private val stateSubject = PublishSubject.create<DismissState>()

	override fun refresh() {}

	sealed class DismissState {
		object Dismissed : DismissState()
	}

	fun observeState(): Observable<DismissState> {
		return stateSubject
	}

	fun dismiss(reset: Boolean) {
		if (reset) {
			dismissHintUseCase.reset()
		}
		stateSubject.onNext(DismissState.Dismissed)
	}

	override fun getState(): Any? {
		return null
	}

	override fun setState(state: Any?) {
	}
}
