/*
 * Runs a picker flow as a small state machine: loadProfiles leaves INITIAL once the loader
 * delivers profiles, and finish, pickDocument and appendMessage move it on. Each of these goes
 * through updateState, which carries earlier picks forward, stores the new TransitionResult and
 * pushes it to transitions. Hosts save and restore the flow through getState and setState.
 */
package de.quaneza.mobile.conversation

import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileListLoader
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable
import java.io.Serializable

class PickerDocumentViewModel(
	private val profilesUseCase: ProfileListLoader
) : LegacyView {
	/**
	 * A PublishSubject keeps no last value, so an observer that subscribes late misses earlier
	 * transitions, though currentResult still holds the latest one.
	 */
	val transitions = PublishSubject.create<TransitionResult>()
	private var currentResult = TransitionResult(State.INITIAL)
	private var disposable: Disposable? = null

	override fun getState(): Any? {
		return currentResult
	}

	override fun setState(state: Any?) {
		currentResult = (state as TransitionResult)
	}

	override fun refresh() {
		disposable?.dispose()
	}

	fun loadProfiles() {
		if (currentResult.state != State.INITIAL) {
			return  // Only possible from 'INITIAL'
		}
		// The state stays INITIAL while a load is in flight, so a second call gets past the guard
		// and cancels the earlier subscription before starting a new one.
		disposable?.dispose()
		disposable = profilesUseCase
			.loadProfiles()
			.subscribe(
				{ profiles -> this.onProfilesLoaded(profiles) },
				DebugLog::logException
			)
	}

	private fun onProfilesLoaded(profiles: List<Profile>) {
		// With one profile the profile step is skipped and that profile's id is
		// preselected.
		if (profiles.size == 1) {
			updateState(State.PICK_DOCUMENT, profileId = profiles.first().id)
		} else {
			updateState(State.PICK_PROFILE)
		}
	}

	fun finish(attachMessage: String?) {
		updateState(State.DONE, attachMessage = attachMessage)
	}

	fun pickDocument(id: String) {
		updateState(State.PICK_DOCUMENT, profileId = id)
	}

	fun appendMessage(item: TrackableItem) {
		updateState(State.APPEND_MESSAGE, item = item)
	}

	/**
	 * The defaults read currentResult, so a call that names only the state keeps the other fields;
	 * e.g. finish("hi") after pickDocument("p1") emits DONE with profileId p1 and attachMessage
	 * hi.
	 */
	private fun updateState(
		state: State,
		profileId: String? = currentResult.profileId,
		item: TrackableItem? = currentResult.item,
		attachMessage: String? = currentResult.attachMessage
	) {
		val result = TransitionResult(state, profileId, item, attachMessage)
		currentResult = result
		transitions.onNext(result)
	}

	/**
	 * States of the document picker flow.
	 */
	enum class State {
		INITIAL,
		PICK_PROFILE,
		PICK_DOCUMENT,
		APPEND_MESSAGE,
		DONE
	}

	/**
	 * Result of a state transition, carrying the data picked so far.
	 */
	data class TransitionResult(
		val state: State,
		val profileId: String? = null,
		val item: TrackableItem? = null,
		val attachMessage: String? = null
	) : Serializable
}
