package de.quaneza.mobile.main.documents

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import de.quaneza.mobile.R
import de.quaneza.mobile.data.documents.UploadProgressEntry
import de.quaneza.mobile.data.transfer.TransferStatus
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.di.ServiceLocator2
import io.reactivex.disposables.Disposable

/**
 * Shows the progress of the document uploads as notifications, one per upload id, on the
 * "document_upload" channel: a running upload shows its progress, a failed one says so, a finished
 * or cancelled upload removes its notification. Runs while a user is signed in.
 */
object DocumentUploadService {

    private const val CHANNEL_ID = "document_upload"

    private var subscription: Disposable? = null

    /**
     * Starts following the uploads; a monitor that is already running is replaced.
     */
    @JvmStatic
    fun startMonitor(context: Context) {
        val appContext = context.applicationContext
        stopMonitor()
        subscription = ServiceLocator2.providePaymentsInteractor().observeStatus()
            .subscribe({ status ->
                if (status is UploadProgressEntry) {
                    onStatus(appContext, status)
                }
            }, DebugLog::logException)
    }

    @JvmStatic
    fun stopMonitor() {
        subscription?.dispose()
        subscription = null
    }

    @JvmStatic
    fun cancelNotification(context: Context, uploadId: Int) {
        NotificationManagerCompat.from(context).cancel(uploadId)
    }

    @SuppressLint("MissingPermission")
    private fun onStatus(context: Context, entry: UploadProgressEntry) {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_sheet_upload)
        when (entry.state) {
            TransferStatus.ACTIVE -> builder
                .setContentTitle(context.getString(R.string.Alert_Upload_LongWaitingTime_Title))
                .setProgress(entry.total, entry.progress, entry.total == 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
            TransferStatus.ERROR -> builder
                .setContentTitle(context.getString(R.string.InAppMsg_Upload_Failed_Label))
                .setContentText(context.getString(R.string.Documents_UploadFailed))
                .setAutoCancel(true)
            else -> {
                cancelNotification(context, entry.count)
                return
            }
        }
        NotificationManagerCompat.from(context).notify(entry.count, builder.build())
    }
}
