/*
 * Turns a failed BLE scan reported by RxAndroidBle into a message for the user, logs it with the
 * exception and shows it as a short toast. A static table maps reason codes to string resources.
 * The throttle reason is handled on its own, because its message adds how many seconds remain
 * until the suggested retry time. A reason missing from the table gets the generic unknown-error
 * text after a warning log.
 */
package com.solvifen.cameraman.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.solvifen.cameraman.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BleScanErrorHandler {
    /**
     * Maps reason codes to string resource ids. It is filled once by the static initializer and
     * only read afterwards. The annotation silences the lint advice to use a SparseArray.
     */
    @SuppressLint("UseSparseArrays")
    private final static Map<Integer, Integer> errorMessages = new HashMap<>();

    static {
        errorMessages.put(BleScanException.BLUETOOTH_NOT_AVAILABLE, R.string.error_bluetooth_not_available);
        errorMessages.put(BleScanException.BLUETOOTH_DISABLED, R.string.error_bluetooth_disabled);
        errorMessages.put(BleScanException.LOCATION_PERMISSION_MISSING, R.string.error_location_permission_missing);
        errorMessages.put(BleScanException.LOCATION_SERVICES_DISABLED, R.string.error_location_services_disabled);
        errorMessages.put(BleScanException.SCAN_FAILED_ALREADY_STARTED, R.string.error_scan_failed_already_started);
        errorMessages.put(BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED, R.string.error_scan_failed_application_registration_failed);
        errorMessages.put(BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED, R.string.error_scan_failed_feature_unsupported);
        errorMessages.put(BleScanException.SCAN_FAILED_INTERNAL_ERROR, R.string.error_scan_failed_internal_error);
        errorMessages.put(BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES, R.string.error_scan_failed_out_of_hardware_resources);

        errorMessages.put(BleScanException.BLUETOOTH_CANNOT_START, R.string.error_bluetooth_cannot_start);
        errorMessages.put(BleScanException.UNKNOWN_ERROR_CODE, R.string.error_unknown_error);
    }

    /**
     * Has only static helpers, so no instances are made.
     */
    private BleScanErrorHandler() {
    }

    public static void showScanError(Activity activity, BleScanException exception) {
        final String message;
        final int reason = exception.getReason();

        // Throttling is checked first because the table has no entry for it.
        if (reason == BleScanException.UNDOCUMENTED_SCAN_THROTTLE)
            message = buildThrottleMessage(activity, exception.getRetryDateSuggestion());
        else {
            // Boxed Integer, because get returns null for an unmapped reason and unboxing that
            // null into an int would throw.
            final Integer messageResourceId = errorMessages.get(reason);
            if (messageResourceId != null) {
                message = activity.getString(messageResourceId);
            } else {
                Log.w("Scanning", String.format("No message found for reason=%d. Consider adding one.", reason));
                message = activity.getString(R.string.error_unknown_error);
            }
        }

        // Logs the stack trace together with the text the user sees.
        Log.w("Scanning", message, exception);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private static String buildThrottleMessage(Activity activity, Date retryAt) {
        StringBuilder throttleMessage = new StringBuilder(activity.getString(R.string.error_undocumented_scan_throttle));
        // Without a retry date, only the base throttle sentence is shown.
        if (retryAt != null) {
            throttleMessage.append(String.format(
                    Locale.getDefault(),
                    activity.getString(R.string.error_undocumented_scan_throttle_retry),
                    secondsUntil(retryAt)));
        }
        return throttleMessage.toString();
    }

    private static long secondsUntil(@NonNull Date date) {
        // Truncates toward zero: a retry 30500 ms ahead gives 30. A date already past gives a
        // negative count.
        return TimeUnit.MILLISECONDS.toSeconds(date.getTime() - System.currentTimeMillis());
    }
}
