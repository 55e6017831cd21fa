package de.quaneza.mobile.main.documents.upload

import de.quaneza.mobile.data.documents.ScanViewModel.AdditionalScanInfo
import de.quaneza.mobile.data.documents.ScanViewModel.UploadDescriptor

data class ScanResult(
    val profileId: String,
    val uploadDescriptor: UploadDescriptor,
    val todoId: String?,
    val additionalScanInfo: AdditionalScanInfo?
)
