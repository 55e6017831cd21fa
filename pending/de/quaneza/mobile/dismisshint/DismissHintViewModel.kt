package de.quaneza.mobile.dismisshint

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.Resettable
import k.c.b0
import k.c.f1.e_2

/**
 * Emits the hint dismissal state and optionally resets the hint use case.
 */
class DismissHintViewModel(
	private val dismissHintUseCase: Resettable
) : LegacyView {

	private val stateSubject = e_2.q8<DismissState>()

	override fun refresh() {}

	sealed class DismissState {
		object Dismissed : DismissState()
	}

	fun observeState(): b0<DismissState> {
		return stateSubject
	}

	/**
	 * The use case is reset before Dismissed is emitted, so observers never see the dismissal
	 * ahead of the reset.
	 */
	fun dismiss(reset: Boolean) {
		if (reset) {
			dismissHintUseCase.reset()
		}
		stateSubject.o(DismissState.Dismissed)
	}

	override fun getState(): Any? {
		return null
	}

	override fun setState(state: Any?) {
	}
}
