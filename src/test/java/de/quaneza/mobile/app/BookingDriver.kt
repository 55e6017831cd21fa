package de.quaneza.mobile.app

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import java.util.Calendar

/** The booking flow's screens (AppointmentActivity) as a user drives them. */
object BookingDriver {
    const val CONSENT = "online_doctor_appointment_3rd_party"

    /** The booking entry of the action sheet (the bottom navigation's middle slot), which starts AppointmentActivity. */
    fun openFromActionSheet(app: App) {
        repeat(3) { if (app.findOrNull<View>(R.id.bottomNavigationView) == null) app.back() }
        app.find<BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(2).view.performClick()
        app.awaitText("Book an appointment").tap("Book an appointment").startNext()
    }

    /** The booking entry of Anna's skin cancer screening check-up (timeline, check-ups, detail): a link with profile, doctor type and reason. */
    fun openFromCheckup(app: App) {
        if (app.findOrNull<View>(R.id.hcRecommendedAction) == null) {
            app.tap("Health check-ups").awaitText("Skin cancer screening").tap("Skin cancer screening")
        }
        app.awaitView(R.id.hcRecommendedAction).tap(R.id.hcRecommendedAction).startNext()
    }

    /** The doctor-preference step; the COVID-19 vaccination notice that it opens with is closed first. Returns what it showed. */
    fun chooseDoctor(app: App, choice: String): List<String> {
        app.awaitText(choice)
        if (app.shows("COVID-19 vaccination")) app.tap("Close")
        return app.texts().also { app.tap(choice) }
    }

    /** Preferred time as soon as possible in the morning, extra information [info], the summary's texts, then submits. */
    fun asapToSummary(app: App, info: String = ""): List<String> {
        app.awaitText("As soon as possible").tap("As soon as possible").tap("Morning").tap(R.id.appointmentNextButton)
        app.awaitView(R.id.appointmentExtraInfoFreetext).type(R.id.appointmentExtraInfoFreetext, info).tap(R.id.appointmentNextButton)
        return app.awaitView(R.id.btMakeAppointment).texts()
    }

    /** The appointment requests the server holds, oldest first. */
    fun requests(app: App): List<JsonObject> = app.server.store.appointmentRequests().map { JsonParser.parseString(it).asJsonObject }

    fun Calendar.plusDays(days: Int) = (clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, days) }

    /** Taps [day] in the open date picker's calendar as a user does; false where the calendar takes no tap. */
    fun tapDay(app: App, day: Calendar): Boolean {
        val description = android.text.format.DateFormat.format("dd MMMM yyyy", day).toString()
        for (month in app.windows().flatMap { all(it) }.filter { it.javaClass.simpleName == "SimpleMonthView" }) {
            val provider = month.accessibilityNodeProvider ?: continue
            val id = (1..31).firstOrNull { runCatching { provider.createAccessibilityNodeInfo(it)?.contentDescription?.toString() }.getOrNull() == description }
                ?: continue
            return provider.performAction(id, AccessibilityNodeInfo.ACTION_CLICK, null).also { app.settle() }
        }
        return false
    }

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}
