/*
 * Receives a shared file and at once forwards it as an ACTION_SEND intent to ScanActivity, in a
 * new task with CLEAR_TOP, copying only the EXTRA_STREAM extra, then finishes itself.
 */
package de.quaneza.mobile.main.documents.upload

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import de.quaneza.mobile.R

/**
 * Proxy activity that forwards a shared file to [ScanActivity]
 */
class ScanFileShareProxyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.scan_file_share_activity)
        startActivity(
            ScanActivity.createIntent(this).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            ).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM))
        )
        finish()
    }
}
