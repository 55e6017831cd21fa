/*
 * Formats byte counts in 1024-based units and formats phone numbers using German numbering rules.
 */
package de.quaneza.mobile.support;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.text.DecimalFormat;

public class FormatUtils {
  public static String formatFileSize(long size) {
    if (size <= 0) return "0";
    final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
    // Example: for 1536, log10(1536)/log10(1024) ≈ 1.06, which truncates to group 1; 1536/1024 =
    // 1.5 gives "1.5 kB", with the decimal separator taken from the default locale.
    int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

    final DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");

    double sz = (size / Math.pow(1024, digitGroups));
    return decimalFormat.format(sz) + " " + units[digitGroups];
  }

  public static String formatPhoneNumber(final String phoneNumber) {
    if (phoneNumber == null) {
      return null;
    }

    String formatted = PhoneNumberUtils.formatNumber(phoneNumber, "DE");

    // Falls back to the raw input when formatting yields null or an empty string.
    if (!TextUtils.isEmpty(formatted)) {
      return formatted;
    }
    return phoneNumber;
  }
}
