/*
 * Shows an alert in a bottom sheet. The constructor inflates the layout, makes the OK button
 * dismiss the sheet and sets the content view. The nested Builder collects drawable and string
 * resource ids, and build() creates a sheet and writes those ids into its icon, title, message and
 * checkbox views. A message or checkbox id of 0 hides that view, and the checkbox is shown only
 * when an id was set.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import de.quaneza.mobile.R
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.show

class AlertBottomSheet(context: Context) : TrackedBottomSheetDialog(context) {
  init {
    val view: View = LayoutInflater.from(context).inflate(R.layout.alert_bottom_sheet, null, false)
    // The button only dismisses the sheet, so the OK press reports no result to the caller.
    view.findViewById<View>(R.id.btOk).setOnClickListener { dismiss() }
    setContentView(view)
  }

  class Builder(private val context: Context) {

    private var iconRes = 0

    private var titleRes = 0

    private var messageRes = 0

    private var checkboxRes = 0

    /**
     * Lets callers reach the context the sheet will be built with.
     */
    fun getContext(): Context = context

    fun setIconRes(@DrawableRes iconRes: Int): Builder {
      this.iconRes = iconRes
      return this
    }

    fun setTitleRes(@StringRes titleRes: Int): Builder {
      this.titleRes = titleRes
      return this
    }

    fun setMessageRes(@StringRes messageRes: Int): Builder {
      this.messageRes = messageRes
      return this
    }

    fun setCheckboxRes(@StringRes checkboxRes: Int): Builder {
      this.checkboxRes = checkboxRes
      return this
    }

    fun build(): AlertBottomSheet {
      val alertBottomSheet = AlertBottomSheet(context)

      // These lookups work because the constructor already set the content view. The safe calls
      // skip any view the layout does not contain.
      alertBottomSheet.findViewById<ImageView>(R.id.alertIcon)?.setImageResource(iconRes)
      alertBottomSheet.findViewById<TextView>(R.id.alertTitle)?.setText(titleRes)
      alertBottomSheet.findViewById<TextView>(R.id.alertMessage)?.apply {
        if (messageRes != 0) setText(messageRes)
        else hide()
      }
      alertBottomSheet.findViewById<CheckBox>(R.id.alertCheckbox)?.apply {
        if (checkboxRes != 0) {
          setText(checkboxRes)
          show()
        } else hide()
      }

      return alertBottomSheet
    }
  }
}
