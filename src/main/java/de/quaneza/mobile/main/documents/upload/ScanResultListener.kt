package de.quaneza.mobile.main.documents.upload

interface ScanResultListener {

    fun onScanSucceeded(scanResult: ScanResult)

    /**
     * Empty defaults, so implementers must override only onScanSucceeded and onScanCanceled.
     */
    fun onScanFailed() {
    }

    fun onScanCanceled()

    fun onScanCanceledTodo(scanResult: ScanResultTodo) {
    }
}
