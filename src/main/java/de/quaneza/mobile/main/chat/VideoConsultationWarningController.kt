/*
 * Warning screen inflated from the videoconsultation_warning layout with an empty title, whose
 * action button opens the Play Store and records it. The store link comes from a string resource,
 * and a VideoConsultationStoreEvent is logged after the store is opened.
 */
package de.quaneza.mobile.main.chat

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.VideoConsultationStoreEvent
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.support.Navigator

class VideoConsultationWarningController(args: Bundle?) : TitledLayoutController(args, R.layout.videoconsultation_warning) {

    override val trackingName: String = "video_consultation_company_warning"

    /**
     * No-argument form passes null args to the primary constructor.
     */
    constructor() : this(null)

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)
        setTitle("")
        view.findViewById<Button>(R.id.action_button).setOnClickListener(::onStoreButtonClicked)
    }

    private fun onStoreButtonClicked(view: View) {
        Navigator.openPlayStoreByResource(view.context, R.string.VideoConsultation_Store_Android_Url)
        AnalyticsTracker.get(view.context).logEvent(VideoConsultationStoreEvent())
    }

}
