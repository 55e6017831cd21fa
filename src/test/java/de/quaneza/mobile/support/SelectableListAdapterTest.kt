/*
 * Shows that SelectableListAdapter puts each item's label, made by its label function, into the
 * row's radio button, and reports taps through its callback. A tap chooses a row, and a second tap
 * on the chosen row clears the choice with null. Rows are built by attaching the adapter to a
 * RecyclerView and laying it out.
 */
package de.quaneza.mobile.support

import android.app.Application
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SelectableListAdapterTest {

    /**
     * Records every value the adapter reports, null included.
     */
    private val selected = mutableListOf<String?>()
    private val adapter = SelectableListAdapter<String>({ it.uppercase() }, { selected.add(it) })

    private fun rowButtons(): List<RadioButton> {
        val context = RuntimeEnvironment.getApplication()
        context.setTheme(R.style.Theme_Quaneza_DayNight)
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        list.adapter = adapter
        adapter.items = listOf("dentist", "eye doctor")
        // Without measure and layout the RecyclerView creates no rows and childCount stays 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById(R.id.radioButtonItem) }
    }

    @Test
    fun rowLayoutShowsTheLabelInItsRadioButtonAndReportsTheChoice() {
        val buttons = rowButtons()

        assertEquals(listOf("DENTIST", "EYE DOCTOR"), buttons.map { it.text.toString() })
        buttons[1].performClick()
        assertEquals(listOf<String?>("eye doctor"), selected)
        // The choice is held by the adapter as well as reported.
        assertEquals(1, adapter.selectedPosition)
    }

    @Test
    fun tappingTheChosenRowAgainClearsTheChoice() {
        val buttons = rowButtons()

        buttons[0].performClick()
        buttons[0].performClick()

        assertEquals(listOf<String?>("dentist", null), selected)
        // NO_POSITION (-1) is the adapter's position when nothing is chosen.
        assertTrue(adapter.selectedPosition == RecyclerView.NO_POSITION)
    }
}
