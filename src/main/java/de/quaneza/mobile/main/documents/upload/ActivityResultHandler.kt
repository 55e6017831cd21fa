package de.quaneza.mobile.main.documents.upload

import android.app.Activity
import androidx.activity.result.ActivityResult
import de.quaneza.mobile.data.documents.ScanViewModel.AdditionalScanInfo
import de.quaneza.mobile.data.documents.ScanViewModel.UploadDescriptor
import de.quaneza.mobile.main.ActivityResultListener

class ActivityResultHandler(private val resultListener: ScanResultListener) : ActivityResultListener {

    override fun onActivityResult(activityResult: ActivityResult) {
        val data = activityResult.data ?: return

        val profileId = data.getStringExtra("document_profile_id")
        val uploadDescriptor = data.getSerializableExtra("result_document_upload_descriptor") as UploadDescriptor?
        val todoId = data.getStringExtra("result_document_upload_todo_id")
        val additionalScanInfo = data.getSerializableExtra("result_document_additional_scan_info") as AdditionalScanInfo?

        when {
            // An OK result must carry both the profile id and the upload descriptor, or the !!
            // throws.
            activityResult.resultCode == Activity.RESULT_OK -> resultListener.onScanSucceeded(ScanResult(profileId!!, uploadDescriptor!!, todoId, additionalScanInfo))
            // Only checked when the result code is not OK, so a failed flag on an OK result is
            // ignored.
            data.hasExtra("document_scan_failed") -> resultListener.onScanFailed()
            data.hasExtra("document_scan_canceled_todo") -> resultListener.onScanCanceledTodo(ScanResultTodo(profileId!!, todoId))
            else -> resultListener.onScanCanceled()
        }
    }
}
