/*
 * Localizes system timeline events. For any language but "de", contract-start and welcome events
 * are wrapped in a TitledTimelineEntry with a title and description from string resources, and
 * every other event passes through unchanged. The result is emitted as a Single, as the RxJava
 * Function type requires.
 */
package de.quaneza.mobile.main.timeline

import android.content.Context
import de.quaneza.mobile.R
import de.quaneza.mobile.data.timeline.TimelineEventKind
import de.quaneza.mobile.data.timeline.TimelineEntry
import de.quaneza.mobile.data.timeline.TimelineEvent
import de.quaneza.mobile.data.timeline.TitledTimelineEntry
import de.quaneza.mobile.pin2.LanguageSettings
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * An mapper for timeline events.
 */
class TimelineEventMapper : Function<List<TimelineEvent>, Single<List<TimelineEntry>>> {

    constructor(context: Context, localProvider: LanguageSettings) {
        this.context = context
        this.localProvider = localProvider
    }

    private val context: Context

    private val localProvider: LanguageSettings

    /**
     * Maps the given timeline events to another representation.
     */
    override fun apply(t: List<TimelineEvent>): Single<List<TimelineEntry>> {
        // don't create a list copy if there is no need at all
        if (localProvider.language == "de") {
            // The input list is emitted as is, so for "de" the events keep their own text.
            return Single.just(t)
        }

        // Sized to the input, since each event yields exactly one entry, so order and count match
        // the input.
        val newList = ArrayList<TimelineEntry>(t.size)

        for (event in t) {
            // map all known system timeline event categories but keep all other values
            var entry: TimelineEntry = event
            val category = event.category
            if (category == TimelineEventKind.CONTRACT_START.id) {
                val title = context.getString(R.string.Timeline_ContractStart_Title)

                val description = context.getString(R.string.Timeline_ContractStart_Description)

                // The original event is passed in alongside the localized title and description.
                entry = TitledTimelineEntry(title, description, entry)
            } else if (category == TimelineEventKind.WELCOME.id) {
                val title = context.getString(R.string.Timeline_Welcome_Title)
                val description = context.getString(R.string.Timeline_Welcome_Description)

                entry = TitledTimelineEntry(title, description, entry)
            }
            newList.add(entry)
        }

        // toList hands out a separate copy, so later changes to newList cannot reach subscribers.
        return Single.just(newList.toList())
    }
}
