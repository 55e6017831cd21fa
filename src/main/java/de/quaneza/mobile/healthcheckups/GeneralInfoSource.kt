/*
 * Supplies the fixed general-information entries for Health Checkups by resolving title and
 * description string resources through the given Context. Each call builds four CheckupDescription
 * pairs in a set order (relevance, preventive exam, medical checkup, help) and hands them back as
 * an already-completed reactive Single.
 */
package de.quaneza.mobile.healthcheckups

import android.content.Context
import de.quaneza.mobile.R
import de.quaneza.mobile.data.healthcheckups.CheckupDescription
import de.quaneza.mobile.data.healthcheckups.CheckupDescriptionSource

/**
 *  Data source for Health Checkup general information, e.g. Prevention Exam,
 *  Medical Checkup, etc.
 */
internal class GeneralInfoSource constructor(

  private val context: Context

) : CheckupDescriptionSource {

    /**
     * All eight strings are resolved eagerly, on the calling thread and at call time, not at
     * subscription. A subscriber therefore gets the texts for the locale that was active when this
     * method ran. The list order decides the display order.
     */
    override fun loadDescriptions(): io.reactivex.Single<List<CheckupDescription>> {
      val relevant = context.getString(R.string.Checkups_GeneralInfo_Relevant_Title)
      val relevantDesc = context.getString(R.string.Checkups_GeneralInfo_Relevant_Desc)

      val preventive = context.getString(R.string.Checkups_GeneralInfo_PreventiveExam_Title)
      val preventiveDesc = context.getString(R.string.Checkups_GeneralInfo_PreventiveExam_Desc)

      val medical = context.getString(R.string.Checkups_GeneralInfo_MedicalCheckup_Title)
      val medicalDesc = context.getString(R.string.Checkups_GeneralInfo_MedicalCheckup_Desc)

      val help = context.getString(R.string.Checkups_GeneralInfo_QuanezaHelp_Title)
      val helpDesc = context.getString(R.string.Checkups_GeneralInfo_QuanezaHelp_Desc)

        // The list is wrapped by io.reactivex.Single.just.
        return io.reactivex.Single.just(
            listOf(
                CheckupDescription(relevant, relevantDesc),
                CheckupDescription(preventive, preventiveDesc),
                CheckupDescription(medical, medicalDesc),
                CheckupDescription(help, helpDesc)
            )
        )
    }

}
