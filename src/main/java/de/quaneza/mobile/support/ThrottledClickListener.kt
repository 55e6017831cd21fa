/*
 * Click listener that forwards only the first click in each window, 3000 ms by default, to
 * onThrottledClick on the main thread, and drops later clicks inside that window. The throttling
 * chain is subscribed once, at construction.
 */
package de.quaneza.mobile.support

import android.annotation.SuppressLint
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
abstract class ThrottledClickListener @JvmOverloads constructor(windowDuration: Long = 3000) : View.OnClickListener {

    private val clickSubject = PublishSubject.create<View>()

    init {
        clickSubject.throttleFirst(windowDuration, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { v -> onThrottledClick(v) }
    }

    override fun onClick(v: View?) {
        // Null views are dropped, since the subject cannot carry null.
        if (v != null) clickSubject.onNext(v)
    }

    abstract fun onThrottledClick(view: View)
}
