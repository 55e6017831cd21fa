package de.quaneza.mobile.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import backend.Store
import de.quaneza.mobile.R
import de.quaneza.mobile.host.TestBackend
import de.quaneza.mobile.main.MainActivity
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The app as the launcher starts it, against the backend stand-in on this test's port (the endpoint settings name
 * it, see host/EndpointResources): starts the server, then MainActivity with the MAIN/LAUNCHER intent, and drives
 * the screens as a user does (tap, type, read what the windows show).
 */
class App : ExternalResource() {
    lateinit var server: BackendServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: Activity get() = controller.get()

    override fun before() {
        server = BackendServer(TestBackend.port).start()
    }

    override fun after() {
        started.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
        server.stop()
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): App {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return this
    }

    /** The root views of all windows on screen (the activity's, dialogs', sheets'), topmost last. */
    fun windows(): List<View> {
        @Suppress("UNCHECKED_CAST")
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<View>
        return views.filter { it.isShown }
    }

    /** The texts shown on screen, in all windows. */
    fun texts(): List<String> = windows().flatMap { collect(it) { v -> v is TextView && v.isShown && v.text.isNotEmpty() } }
        .map { (it as TextView).text.toString() }

    fun <T : View> find(id: Int): T = findOrNull(id) ?: error("no view ${name(id)} on screen; shown: ${texts()}")

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findOrNull(id: Int): T? = windows().reversed().firstNotNullOfOrNull { root ->
        collect(root) { it.id == id && it.isShown }.firstOrNull() } as T?

    fun withText(text: String): View = windows().reversed().firstNotNullOfOrNull { root ->
        collect(root) { it is TextView && it.text.toString() == text }.firstOrNull() } ?: error("no \"$text\" on screen; shown: ${texts()}")

    fun shows(text: String) = texts().any { text in it }

    fun tap(id: Int) = apply { find<View>(id).performClick(); settle() }

    fun tap(text: String) = apply { withText(text).let { clickable(it) }.performClick(); settle() }

    fun type(id: Int, text: String) = apply { find<EditText>(id).setText(text); settle() }

    /** Types [text] and presses the keyboard's action key (done, go, next). */
    fun enter(id: Int, text: String) = apply { type(id, text); find<EditText>(id).onEditorAction(EditorInfo.IME_ACTION_DONE); settle() }

    /** Lets the main looper and the background work run until [until] holds (or for a moment). */
    fun settle(until: (() -> Boolean)? = null, timeoutMs: Long = 10_000): App {
        val deadline = System.currentTimeMillis() + if (until == null) 400 else timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            if (until?.invoke() == true) return this
        } while (System.currentTimeMillis() < deadline)
        check(until == null) { "timed out; shown: ${texts()}" }
        return this
    }

    fun awaitText(text: String) = settle({ shows(text) })

    fun awaitView(id: Int) = settle({ findOrNull<View>(id) != null })

    /** The last sign-in code the server sent to [email] (its mails go to its log). */
    fun codeFor(email: String = Store.DEMO_EMAIL) = server.lastMessageTo(email).takeLast(6)

    /** First start to the main screen: tracking consent, sign-in with the demo account, code, PIN twice. */
    fun signIn(email: String = Store.DEMO_EMAIL, password: String = Store.DEMO_PASSWORD, pin: String = PIN): App {
        if (!::controller.isInitialized) launch()
        awaitView(R.id.approveButton).tap(R.id.approveButton)
        awaitView(R.id.loginEmail).type(R.id.loginEmail, email).type(R.id.loginPassword, password).tap(R.id.loginButton)
        settle({ server.lastMessageTo(email) != null && findOrNull<View>(R.id.codeInput) != null })
        type(R.id.codeInput, codeFor(email))
        settle({ findOrNull<TextView>(R.id.title)?.let { it.text.isNotEmpty() } == true })
        enter(R.id.codeInput, pin)
        settle({ findOrNull<TextView>(R.id.codeInput)?.text?.isEmpty() == true })
        enter(R.id.codeInput, pin)
        return awaitView(R.id.bottomNavigationView)
    }

    /** Finishes the activity and starts MainActivity again from the launcher, in the same process. */
    fun restart(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): App {
        controller.pause().stop().destroy()
        settle()
        return launch(intent)
    }

    /** Starts the activity that [from] last asked Android to start, with its intent, as Android would. */
    fun <T : Activity> follow(type: Class<T>, from: Activity = activity): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started no activity")
        check(intent.component?.className == type.name) { "started ${intent.component}, not ${type.name}" }
        return Robolectric.buildActivity(type, intent).setup().also { settle() }
    }

    /** Taps the bottom navigation's item at [index] (0 timeline, 1 chat, 2 action sheet, 3 documents, 4 profile). */
    fun tab(index: Int) = apply {
        find<de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(index).view.performClick()
        settle()
    }

    /** A long press on the view that shows [text] where it takes long presses (itself or a parent). */
    fun longPress(text: String) = apply {
        fun target(v: View): View? = if (v.isLongClickable) v else (v.parent as? View)?.let(::target)
        windows().reversed().flatMap { root -> collect(root) { it is TextView && it.isShown && it.text.toString() == text } }
            .firstNotNullOfOrNull(::target)?.performLongClick() ?: error("no \"$text\" that takes a long press; shown: ${texts()}")
        settle()
    }

    private fun clickable(v: View): View = if (v.isClickable || v.parent !is View) v else clickable(v.parent as View)

    private fun name(id: Int) = runCatching { activity.resources.getResourceEntryName(id) }.getOrDefault(id.toString())

    private fun collect(v: View, match: (View) -> Boolean): List<View> {
        val out = mutableListOf<View>()
        if (match(v)) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) out += collect(v.getChildAt(i), match)
        return out
    }

    private val started = mutableListOf<ActivityController<out Activity>>()

    /** The activity on top: the last one started with [startNext] (recreated ones included), else MainActivity. */
    val top: Activity get() = started.lastOrNull()?.get() ?: activity

    /** Starts the activity that the app last asked Android to start, on top of the current one, which pauses and stops. */
    fun startNext(): App {
        val intent = checkNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) { "no activity started; shown: ${texts()}" }
        val below = started.lastOrNull() ?: controller
        below.pause()
        below.get().window.decorView.visibility = View.INVISIBLE
        @Suppress("UNCHECKED_CAST")
        started += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        below.stop()
        return settle()
    }

    /** Closes the finished activities on top and brings back the one below them (started, resumed, shown). */
    fun popFinished(): App {
        while (started.lastOrNull()?.get()?.isFinishing == true) {
            started.removeAt(started.size - 1).pause().stop().destroy()
            val below = started.lastOrNull() ?: controller
            below.restart().resume()
            below.get().window.decorView.visibility = View.VISIBLE
        }
        return settle()
    }

    /** A configuration change of the top activity (it is destroyed and created again with its saved state). */
    fun recreate() = apply { (started.lastOrNull() ?: controller).recreate(); settle() }

    /** Taps the view [id] where it takes taps: the view itself or the row (the clickable parent) that holds it. */
    fun press(id: Int) = apply { clickable(find(id)).performClick(); settle() }

    /** The system back button on the top activity. */
    fun back() = apply { top.onBackPressed(); settle() }


    /** Texts of all rows of the RecyclerView [id], scrolled through from the top, in row order. */
    fun rowTexts(id: Int): List<String> {
        val list = find<RecyclerView>(id)
        val rows = sortedMapOf<Int, List<String>>()
        for (i in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(i)
            settle()
            for (c in 0 until list.childCount) list.getChildAdapterPosition(list.getChildAt(c)).takeIf { it >= 0 }?.let {
                rows[it] = collect(list.getChildAt(c)) { v -> v is TextView && v.isShown && v.text.isNotEmpty() }.map { v -> (v as TextView).text.toString() }
            }
        }
        list.scrollToPosition(0)
        settle()
        return rows.values.flatten()
    }

    /** Scrolls the RecyclerView [id] until a row shows [text]. */
    fun scrollTo(id: Int, text: String) = apply {
        val list = find<RecyclerView>(id)
        for (i in 0 until (list.adapter?.itemCount ?: 0)) { if (shows(text)) break; list.scrollToPosition(i); settle() }
        check(shows(text)) { "no \"$text\" in list; shown: ${texts()}" }
    }

    /** Drags a finger down over the view [id] from its top (pull to refresh). */
    fun swipeDown(id: Int) = apply {
        val v = find<View>(id)
        val t = android.os.SystemClock.uptimeMillis()
        val x = v.width / 2f
        fun event(action: Int, step: Int) = android.view.MotionEvent.obtain(t, t + step * 20L, action, x, 10f + step * 60f, 0)
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true)
        v.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_DOWN, 0))
        for (step in 1..12) v.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_MOVE, step))
        v.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_UP, 12))
        frames(600)
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(false)
    }

    /** The texts shown in one window (an activity's decor view, a dialog's root). */
    fun textsIn(root: View): List<String> = collect(root) { v -> v is TextView && v.isShown && v.text.isNotEmpty() }.map { (it as TextView).text.toString() }

    private val resultRequests = mutableMapOf<ActivityController<out Activity>, Intent>()

    /** Starts the activity that the top activity last started for a result, on top of it, as [startNext] does. */
    fun startNextForResult(): App {
        val below = started.lastOrNull() ?: controller
        val request = checkNotNull(shadowOf(below.get()).nextStartedActivityForResult) { "no activity started for a result; shown: ${texts()}" }
        below.pause()
        below.get().window.decorView.visibility = View.INVISIBLE
        @Suppress("UNCHECKED_CAST")
        val next = Robolectric.buildActivity(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent).setup()
        started += next
        resultRequests[next] = request.intent
        below.stop()
        return settle()
    }

    /** The finished activity on top (started with [startNextForResult]) closes; the one below gets its result and comes back. */
    fun returnNextResult(): App {
        val top = started.last()
        check(top.get().isFinishing) { "${top.get().javaClass.simpleName} has not finished; shown: ${texts()}" }
        val result = shadowOf(top.get())
        val request = checkNotNull(resultRequests.remove(top)) { "${top.get().javaClass.simpleName} was not started for a result" }
        started.removeAt(started.size - 1).pause().stop().destroy()
        val below = started.lastOrNull() ?: controller
        shadowOf(below.get()).receiveResult(request, result.resultCode, result.resultIntent)
        below.restart().resume()
        below.get().window.decorView.visibility = View.VISIBLE
        return settle()
    }

    /** Taps the row of a list (ListView, a popup menu's or a dialog's list) that shows [text]. */
    fun tapItem(text: String) = apply {
        var row = withText(text)
        while (row.parent !is android.widget.AdapterView<*>) row = row.parent as? View ?: error("\"$text\" is in no list")
        val list = row.parent as android.widget.AdapterView<*>
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
        settle()
    }

    /**
     * The system ends the app's process while the top activity is in the background, then starts the activity again
     * from its saved state (parcelled, as Android keeps it); [newProcess] drops the process-wide state that the
     * parts under test keep, which a new process doesn't have.
     */
    fun recreateInNewProcess(newProcess: () -> Unit) = apply {
        val top = started.removeAt(started.size - 1)
        val saved = android.os.Bundle().also { top.pause().stop().saveInstanceState(it).destroy() }
        val parcel = android.os.Parcel.obtain().apply { writeBundle(saved); setDataPosition(0) }
        val restored = parcel.readBundle(javaClass.classLoader).also { parcel.recycle() }
        newProcess()
        started += Robolectric.buildActivity(top.get().javaClass, top.get().intent).setup(restored)
        settle()
    }

    /** Draws all windows frame by frame for [ms], as the device does, so animations that run while drawing (drawer slides, view animations) go on. */
    fun frames(ms: Long = 800) = apply {
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888))
        val attachInfo = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }
        val drawingTime = Class.forName("android.view.View\$AttachInfo").getDeclaredField("mDrawingTime").apply { isAccessible = true }
        repeat((ms / 16).toInt()) {
            windows().forEach { attachInfo.get(it)?.let { info -> drawingTime.setLong(info, android.os.SystemClock.uptimeMillis()) }; it.draw(canvas) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        settle()
    }

    /** Drags a finger over [view] from (x0, y0) to (x1, y1), in the view's own coordinates, in 12 moves of 16 ms. */
    fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) = apply {
        val t = android.os.SystemClock.uptimeMillis()
        fun event(action: Int, step: Int) = android.view.MotionEvent.obtain(t, t + step * 16L, action, x0 + (x1 - x0) * step / 12, y0 + (y1 - y0) * step / 12, 0)
        view.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_DOWN, 0))
        for (step in 1..12) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); view.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_MOVE, step)) }
        view.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_UP, 12))
        settle()
    }

    /** Hands the intent that the app last started to the activity on top, as Android does when that activity is started single-top (onNewIntent). */
    fun newIntent(): App {
        val intent = checkNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) { "no activity started; shown: ${texts()}" }
        (started.lastOrNull() ?: controller).newIntent(intent)
        return settle()
    }

    /** Closes the finished activity on top and hands its result to the one below, which asked for it (onActivityResult). */
    fun finishForResult(): App {
        val top = started.removeAt(started.size - 1)
        check(top.get().isFinishing) { "${top.get()} is not finishing; shown: ${texts()}" }
        val result = shadowOf(top.get())
        top.pause().stop().destroy()
        val below = started.lastOrNull() ?: controller
        below.restart()
        shadowOf(below.get()).receiveResult(top.intent, result.resultCode, result.resultIntent)
        below.resume()
        below.get().window.decorView.visibility = View.VISIBLE
        return settle()
    }

    /** Hands the intent that the app last started with CLEAR_TOP and SINGLE_TOP to the activity below that it names: the ones above it close, it comes back and gets the intent (onNewIntent). */
    fun clearTop(): App {
        val intent = checkNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) { "no activity started; shown: ${texts()}" }
        while (started.isNotEmpty() && started.last().get().javaClass.name != intent.component!!.className) {
            started.removeAt(started.size - 1).apply { get().finish() }.pause().stop().destroy()
        }
        val target = started.lastOrNull() ?: controller
        target.restart().newIntent(intent).resume()
        target.get().window.decorView.visibility = View.VISIBLE
        return settle()
    }

    companion object {
        const val PIN = "1357"
    }
}
