/*
 * Maps a timeline display category string to an icon and a color, so the health prompts and the
 * map marker here show a category the same way. getCategoryIconResId and getCategoryColorResId are
 * separate switches over the category keys. getCategoryColor resolves the color resource to a
 * color int for the given context. Keys match exactly and are case-sensitive; unknown keys fall
 * back to the quaneza icon and the timeline_default color.
 */
package de.quaneza.mobile.main.timeline;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import de.quaneza.mobile.R;

class TimelineCategoryResources {
    /**
     * A null category throws NullPointerException, because a switch on a String dereferences it,
     * so callers must pass a non-null value.
     */
    @DrawableRes
    public static int getCategoryIconResId(String displayCategory) {
        // A default branch may sit anywhere in a Java switch. Any key not listed falls back to the
        // quaneza icon.
        switch (displayCategory) {
            case "notification": return R.drawable.ic_timeline_notification;
            default: return R.drawable.ic_timeline_quaneza;
            case "doctor": return R.drawable.ic_timeline_doctor;
            case "surgeon": return R.drawable.ic_timeline_surgeon;
            case "hospital": return R.drawable.ic_timeline_hospital;
            case "pharmacy": return R.drawable.ic_timeline_pharmacy;
            case "mind": return R.drawable.ic_timeline_mind;
            case "document": return R.drawable.ic_timeline_document;
            case "skin": return R.drawable.ic_timeline_skin;
            case "dentist": return R.drawable.ic_timeline_dentist;
            case "psychotherapy": return R.drawable.ic_timeline_psychotheraphy;
            case "neurology": return R.drawable.ic_timeline_neurology;
            case "money": return R.drawable.ic_timeline_money;
            case "radiology": return R.drawable.ic_timeline_radiology;
            case "internist": return R.drawable.ic_timeline_internist;
            case "ophthalmologist": return R.drawable.ic_timeline_ophthalmologist;
            case "orthopedist": return R.drawable.ic_timeline_orthopedist;
            case "mail": return R.drawable.ic_timeline_mail;
            case "urulogy": return R.drawable.ic_timeline_urology;
            case "contact": return R.drawable.ic_timeline_contact;
            case "video": return R.drawable.ic_timeline_video;
            case "drug": return R.drawable.ic_timeline_drug;
            case "protection": return R.drawable.ic_timeline_protection;
            case "female": return R.drawable.ic_timeline_obgyn;
            case "location": return R.drawable.ic_timeline_location;
            case "otologist": return R.drawable.ic_timeline_hno;
        }
    }

    @ColorRes
    public static int getCategoryColorResId(String displayCategory) {
        // Groups categories that share a color; for example, pharmacy and drug both give
        // timeline_red. A key that has an icon but no case here, such as doctor or hospital, gets
        // timeline_default.
        switch (displayCategory) {
            case "notification":
            case "document":
            case "protection":
                return R.color.timeline_generic;
            case "pharmacy":
            case "drug":
                return R.color.timeline_red;
            case "skin":
            case "dentist":
            case "ophthalmologist":
            case "otologist":
                return R.color.timeline_light_blue;
            case "mind":
            case "neurology":
            case "psychotherapy":
                return R.color.timeline_orange;
            case "surgeon":
            case "radiology":
            case "orthopedist":
                return R.color.timeline_light_red;
            case "mail":
            case "money":
            case "location":
            case "video":
            case "contact":
                return R.color.timeline_green;
            case "urulogy":
            case "female":
            case "internist":
                return R.color.timeline_purple;
            default:
                return R.color.timeline_default;
        }
    }

    @ColorInt
    public static int getCategoryColor(Context context, String displayCategory) {
        // Turns the resource id into a color int from the context's resources; for example, "skin"
        // resolves timeline_light_blue.
        return ContextCompat.getColor(context, getCategoryColorResId(displayCategory));
    }
}
