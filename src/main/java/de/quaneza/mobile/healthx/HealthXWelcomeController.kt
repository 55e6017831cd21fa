/*
 * Shows a welcome screen whose next view, when tapped, asks the parent HealthXController to switch
 * to the member info screen.
 */
package de.quaneza.mobile.healthx

import android.content.Context
import android.os.Bundle
import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.main.TitledLayoutController

internal class HealthXWelcomeController(data: Bundle?) : TitledLayoutController(data, R.layout.health_x_member_welcome_controller) {

	override val trackingName: String
		get() = "health_x_member_welcome"

	@Suppress("Unused")
	constructor(): this(null)

	/**
	 * This non-null cast throws if the parent is missing or of another type.
	 */
	private val presenter get() = parentController as HealthXController

	private fun onNextClicked(view: View) {
		presenter.showMemberInfo()
	}

	override fun onViewCreated(view: View, context: Context) {
		super.onViewCreated(view, context)

		val nextView: View = view.findViewById(R.id.tvNext)
		nextView.setOnClickListener(::onNextClicked)
	}
}
