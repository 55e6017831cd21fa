/*
 * Maps each status from the video-consultation use case to one of four UI states on a
 * PublishSubject, which replays nothing to late subscribers. start() subscribes anew, stop()
 * disposes through onCleared, and startCall can push StartingVideoCall directly.
 */
package de.quaneza.mobile.data.chat

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.DebugLog
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

class VideoConsultationViewModel(
    private val videoConsultationUseCase: VideoConsultationStatusUseCase
) : ViewModel() {

    private val stateSubject = PublishSubject.create<VideoConsultationState>()
    val state: Observable<VideoConsultationState> = stateSubject

    private var subscription: Disposable? = null

    sealed class VideoConsultationState {
        object StartingVideoCall : VideoConsultationState()
        object CallReady : VideoConsultationState()
        object CallUnavailable : VideoConsultationState()
        object CallInProgress : VideoConsultationState()
    }

    override fun onCleared() {
        super.onCleared()
        subscription?.dispose()
    }

    fun start() {
        subscription?.dispose()
        subscription = videoConsultationUseCase.status.subscribe(this::onConsultationChanged, this::logError)
    }

    private fun onConsultationChanged(status: VideoConsultationStatusUseCase.VideoConsultationStatus) {
        // Checks run in order. isCollective wins even when disabled, enabled with consent gives
        // StartingVideoCall, enabled alone gives CallReady, and anything else gives
        // CallUnavailable.
        val nextState =
            if (status.isCollective) VideoConsultationState.CallInProgress
            else if (status.isEnabled && status.isConsentGranted) VideoConsultationState.StartingVideoCall
            else if (status.isEnabled) VideoConsultationState.CallReady
            else VideoConsultationState.CallUnavailable
        stateSubject.onNext(nextState)
    }

    private fun logError(throwable: Throwable) {
        DebugLog.logException(throwable)
    }

    /**
     * Calls onCleared directly to dispose the subscription; start() may subscribe again
     * afterwards.
     */
    fun stop() {
        onCleared()
    }

    /**
     * Without consent nothing is emitted, and observers keep the last state they received.
     */
    fun startCall(hasConsent: Boolean) {
        if (hasConsent) {
            stateSubject.onNext(VideoConsultationState.StartingVideoCall)
        }
    }
}
