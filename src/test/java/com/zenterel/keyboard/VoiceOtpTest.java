/*
 * Tests voice typing and one-time codes. heard() wraps recognised text in the bundle a recognition
 * listener receives. host() starts ImeTestHost and lets 100 ms of looper time pass. tapSlot()
 * presses a suggestion slot with 100 ms between down and up. The tests check three things:
 * recognition results reach the editor and errors show toasts; OtpDetector.extract takes codes but
 * not phone numbers or dates; and a code from a notification posted to WhatsAppOtpListenerService
 * fills slot 1 until its stored time is backdated by 61 s.
 */
package com.zenterel.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceOtpTest {

    private static Bundle heard(String text) {
        Bundle b = new Bundle();
        // The bundle holds a one-item list under RESULTS_RECOGNITION, the key the recognizer uses
        // for its results.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    // The host started with its keyboard laid out.
    private static ImeTestHost host() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return host;
    }

    // A tap on a suggestion slot, held long enough for the view to take it (ImeTestHost's tap lasts 0 ms).
    private static void tapSlot(ImeTestHost host, int slot) throws Exception {
        RectF r = ((RectF[]) ImeTestHost.field(host.view, "suggestionRects"))[slot];
        long t = SystemClock.uptimeMillis();
        host.view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Both events carry the down time t, and the up event's time t + 100 is set explicitly
        // rather than read from the clock.
        host.view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        host.idle();
    }

    @Test
    public void theMicTypesWhatIsHeardAndShowsErrors() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and a resolvable RecognitionService are both registered before the
        // keyboard starts, so speech recognition counts as available.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "speech";
        service.serviceInfo.name = "speech.Service";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        ImeTestHost host = host();
        new KeyboardPreferences(app).setVoiceButtonEnabled(true);
        // The voice setting changes after start; idle() runs any work this posts before
        // micButtonRect is read.
        host.idle();
        RectF mic = (RectF) ImeTestHost.field(host.view, "micButtonRect");
        host.tap(mic.centerX(), mic.centerY());
        ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The mic tap is expected to start recognition with the language tag "en-US".
        assertEquals("en-US", rec.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(true, ImeTestHost.field(host.view, "voiceListening"));
        rec.triggerOnPartialResults(heard("hello"));
        // A partial result is shown in the editor straight away.
        assertEquals("hello", host.text());
        rec.triggerOnResults(heard("hello world"));
        // The final result replaces the partial text instead of adding to it: the editor reads
        // "hello world", not "hellohello world".
        assertEquals("hello world", host.text());
        rec.triggerOnResults(heard("again"));
        // A later final result is added after a space, and listening has ended.
        assertEquals("hello world again", host.text());
        assertEquals(false, ImeTestHost.field(host.view, "voiceListening"));

        host.tap(mic.centerX(), mic.centerY());
        // A second tap starts listening again, and ERROR_NETWORK is turned into the connection
        // toast.
        rec.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("No internet connection for voice typing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codesAreFoundButNotPhoneNumbersOrDates() {
        // The dash inside the code is dropped: "123-456" gives "123456".
        assertEquals("123456", OtpDetector.extract("WhatsApp\nYour WhatsApp code: 123-456"));
        // The five-digit number on the first line is passed over for the number after "code is".
        assertEquals("4821", OtpDetector.extract("22395\nYour verification code is 4821"));
        // Digits written in Arabic script come back as ASCII digits, again with the dash removed.
        assertEquals("123456", OtpDetector.extract("رمز التحقق الخاص بك هو ١٢٣-٤٥٦"));
        // The amount and the time are skipped, and the six-digit number is kept.
        assertEquals("482913", OtpDetector.extract("OTP for Rs. 1500 at 10:30 is 482913"));
        assertNull(OtpDetector.extract("Your code was sent to +1 555 123 4567"));
        assertNull(OtpDetector.extract("Your code expires on 12/05/2024"));
        assertNull(OtpDetector.extract("Your code expires 12 May 2024"));
        // A number without any code wording returns nothing.
        assertNull(OtpDetector.extract("See you at gate 4521"));
    }

    @Test
    public void aWhatsAppCodeShowsInTheMiddleSlotUntilItExpiresAndATapTypesIt() throws Exception {
        ImeTestHost host = host();
        KeyboardPreferences prefs = new KeyboardPreferences(host.svc);
        prefs.setOtpSuggestEnabled(true);
        prefs.setWhatsAppOtpSuggestEnabled(true);
        WhatsAppOtpListenerService listener = Robolectric.setupService(WhatsAppOtpListenerService.class);
        Notification n = new Notification.Builder(host.svc, "chats").setContentTitle("WhatsApp")
                .setContentText("Your WhatsApp code: 123-456").build();
        // The notification carries the package name the listener watches, with the code in its
        // text.
        StatusBarNotification sbn = new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null,
                0, 0, n, Process.myUserHandle(), null, 0L);
        listener.onNotificationPosted(sbn);
        host.idle();
        assertEquals("123456", host.suggestions().get(1));
        assertEquals(3, ImeTestHost.field(host.view, "middleIconType"));
        tapSlot(host, 1);
        assertEquals("123456", host.text());
        // Tapping the slot types the code and clears the pending code from the preferences.
        assertNull(prefs.getPendingWhatsAppOtp());

        // Posting the same notification again brings the code back.
        listener.onNotificationPosted(sbn);
        host.idle();
        assertEquals("123456", host.suggestions().get(1));
        // Robolectric's clock doesn't move System.currentTimeMillis: the code is made a minute old.
        ((SharedPreferences) ImeTestHost.field(prefs, "prefs")).edit()
                .putLong("pending_wa_otp_time", System.currentTimeMillis() - 61_000).commit();
        // 61 s of looper time runs any main-thread work delayed up to then before slot 1 is read
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotEquals("123456", host.suggestions().get(1));
    }
}
