/*
 * Receives a one-time code by SMS through the SMS Retriever API. The constructor registers this
 * receiver for SMS_RETRIEVED broadcasts, and startListening asks Play services to begin watching
 * for the message. onReceive takes a successful message, pulls out the first six-digit run and
 * passes it to the listener; a timeout is only logged. After a timeout, startListening has to be
 * called again to watch for another message.
 */
package de.quaneza.mobile.login2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import de.quaneza.mobile.data.util.DebugLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsOtpReceiver extends BroadcastReceiver {

  private OtpListener listener;
  private Task<Void> retrievalTask;

  public SmsOtpReceiver(Context context, OtpListener listener) {
    this.listener = listener;
    // The permission argument accepts the broadcast only from senders holding the Play services
    // SMS send permission.
    context.registerReceiver(this, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
        "com.google.android.gms.auth.api.phone.permission.SEND", null);
  }

  // The OTP is the first six-digit number in the message.
  @Nullable
  private static String extractOtp(String content) {
    // For example "Your code 123456 expires soon" gives "123456", and a seven-digit run "1234567"
    // gives "123456"; a message with no six-digit run gives null.
    Pattern pattern = Pattern.compile("(\\d{6})");
    Matcher matcher = pattern.matcher(content);
    if (matcher.find()) {
      return matcher.group(0);
    } else {
      return null;
    }
  }

  public void startListening(Context context) {
    // Starts a new retriever request only when none exists or the last start task has finished, so
    // repeated calls do not overlap while one start is pending.
    if (retrievalTask == null || retrievalTask.isComplete()) {
      retrievalTask = SmsRetriever.getClient(context).startSmsRetriever()
          .addOnSuccessListener(out -> DebugLog.debug("Listening for OTP..."))
          .addOnFailureListener(e -> e.printStackTrace())
      ;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    DebugLog.debug("onReceive: " + intent);
    if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
      Bundle extras = intent.getExtras();
      // Status codes other than SUCCESS and TIMEOUT fall through the switch and are ignored.
      Status status = (Status)extras.get(SmsRetriever.EXTRA_STATUS);
      switch(status.getStatusCode()) {
        case CommonStatusCodes.SUCCESS:
          String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
          DebugLog.debug("onReceive: SMS message received");
          String otp = extractOtp(message);
          // Without a code or a listener the message is dropped silently.
          if (otp != null && listener != null) {
            listener.onOtpReceived(otp);
          }
          break;
        case CommonStatusCodes.TIMEOUT:
          DebugLog.debug("SMS listening timeout");
          break;
      }
    }
  }

  public interface OtpListener {
    void onOtpReceived(String code);
  }

}
