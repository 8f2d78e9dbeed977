/*
 * Watches posted notifications from the two WhatsApp package names or the default SMS app, and
 * only when OTP suggestion is on and incognito is off. It joins the notification's text fields
 * into one newline-separated string and passes it to OtpDetector. A code that is found is saved in
 * KeyboardPreferences and the input method service is told about it. Any exception during parsing
 * is logged and not rethrown.
 */
package com.zenterel.keyboard;

import android.app.Notification;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class WhatsAppOtpListenerService extends NotificationListenerService {
    private static final String[] WHATSAPP_PACKAGES = {
            "com.whatsapp",
            "com.whatsapp.w4b"
    };

    /**
     * Any failure in the lookup gives null, which equals no package name, so the SMS path is
     * skipped.
     */
    private String defaultSmsPackage() {
        try {
            return Telephony.Sms.getDefaultSmsPackage(this);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || sbn.getPackageName() == null) {
            return;
        }

        boolean isWhatsApp = false;
        for (String pkg : WHATSAPP_PACKAGES) {
            if (pkg.equals(sbn.getPackageName())) {
                isWhatsApp = true;
                break;
            }
        }
        // The SMS check runs only for non-WhatsApp packages.
        boolean isSms = !isWhatsApp && sbn.getPackageName().equals(defaultSmsPackage());
        if (!isWhatsApp && !isSms) {
            return;
        }

        // Settings are read again for each notification, so toggling them takes effect on the next
        // one.
        KeyboardPreferences prefs = new KeyboardPreferences(this);
        if (!prefs.isWhatsAppOtpSuggestEnabled() || prefs.isIncognitoMode()) {
            return;
        }

        try {
            Notification notification = sbn.getNotification();
            if (notification == null || notification.extras == null) {
                return;
            }

            Bundle extras = notification.extras;
            StringBuilder text = new StringBuilder();
            appendText(text, extras.getCharSequence(Notification.EXTRA_TITLE));
            appendText(text, extras.getCharSequence(Notification.EXTRA_TEXT));
            appendText(text, extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            appendText(text, extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
            appendText(text, extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));

            CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (lines != null) {
                for (CharSequence line : lines) {
                    appendText(text, line);
                }
            }

            // Messaging-style entries are Bundles whose "text" key holds the message body; entries
            // of other types are skipped.
            Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            if (messages != null) {
                for (Parcelable message : messages) {
                    if (message instanceof Bundle) {
                        appendText(text, ((Bundle) message).getCharSequence("text"));
                    }
                }
            }

            appendText(text, notification.tickerText);

            // Nothing is saved or signalled unless the detector returns a code.
            String otp = OtpDetector.extract(text.toString());
            if (otp != null) {
                prefs.setPendingWhatsAppOtp(otp);
                BlackBerryImeService.notifyWhatsAppOtpDetected();
            }
        } catch (Exception e) {
            AppLogger.log("WhatsAppOtpListenerService", "onNotificationPosted()", e);
        }
    }

    /**
     * Null and empty pieces are skipped, and each piece ends with a newline so fields do not run
     * together: title "Bank" and text "Code 1234" become "Bank\nCode 1234\n".
     */
    private static void appendText(StringBuilder builder, CharSequence text) {
        if (text != null && text.length() > 0) {
            builder.append(text).append('\n');
        }
    }
}
