/*
 * Implements the tap-target prompt library's ResourceFinder by forwarding each lookup to the
 * activity hosting a Conductor controller, so a prompt can resolve views, drawables, styles and
 * strings and draw itself over that activity's window.
 */
package de.quaneza.mobile.widget

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import uk.co.samuelwall.materialtaptargetprompt.ResourceFinder

class ActivityPromptTarget(
    private val controller: Controller
) : ResourceFinder {

    /**
     * Captured once at construction, so the controller must already be attached to an activity or
     * the non-null assertion throws.
     */
    private val activity: Activity = controller.activity!!

    override fun getContext(): Context {
        return activity
    }

    override fun findViewById(id: Int): View? {
        return activity.findViewById(id)
    }

    override fun getDrawable(id: Int): Drawable? {
        // Both resources and theme go through the overrides below, so the drawable is resolved
        // with the activity's theme.
        return resources.getDrawable(id, theme)
    }

    override fun getTheme(): Resources.Theme {
        return activity.theme
    }

    override fun getPromptParentView(): ViewGroup {
        // The decor view is the window's root, so the prompt covers the whole window rather than
        // only this controller's view.
        return activity.window.decorView as ViewGroup
    }

    override fun getResources(): Resources {
        return activity.resources
    }

    override fun obtainStyledAttributes(id: Int, attrs: IntArray): TypedArray {
        return activity.obtainStyledAttributes(id, attrs)
    }

    override fun getString(resId: Int): String {
        return resources.getString(resId)
    }
}
