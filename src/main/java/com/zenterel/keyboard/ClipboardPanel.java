/*
 * Shows the clip history in place of the keys and rebuilds its list through fill after each pin,
 * delete or expand toggle. Clips come from ClipboardRepository, colors from the keyboard view and
 * button text from the service's ui, and a tap on a clip commits its text through the service's
 * current input connection. Which clips are shown in full is held in a set of clip texts that
 * lives only as long as this panel object. The top row returns to the keys, hands height dragging
 * to the keyboard view, or opens settings.
 */
package com.zenterel.keyboard;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The clipboard panel shown in place of the keys: a row of buttons (back to the keys, height
 * drag, settings), then the clip history with pinned clips first. A tap on a clip pastes it.
 */
final class ClipboardPanel extends LinearLayout {

    private final BlackBerryImeService service;
    private final KeyboardPreferences prefs;
    private final ClipboardRepository clips;
    private final BlackBerryKeyboardView keyboardView;
    private final LinearLayout list;
    /**
     * Pixels per dp; sizes are given in dp and multiplied by it, e.g. 10 dp at density 2.75 is
     * cast to 27 px.
     */
    private final float dp;
    // Clips shown in full rather than cut to three lines.
    private final Set<String> expanded = new HashSet<>();

    ClipboardPanel(BlackBerryImeService service, KeyboardPreferences prefs, ClipboardRepository clips,
                   BlackBerryKeyboardView keyboardView) {
        super(service);
        this.service = service;
        this.prefs = prefs;
        this.clips = clips;
        this.keyboardView = keyboardView;
        dp = getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setBackgroundColor(keyboardView.getShellColor());

        LinearLayout top = new LinearLayout(service);
        top.addView(icon(ModernIconView.ICON_BACK_KEYBOARD, v -> service.showKeyboard()));
        top.addView(icon(ModernIconView.ICON_RESIZE_HEIGHT, v -> {
            // Drag mode is set on the keys before they come back, so the drag happens on them.
            keyboardView.setResizeDragMode(true);
            service.showKeyboard();
        }));
        // A zero-width spacer with weight 1 pushes the gear to the far end of the row.
        top.addView(new View(service), new LayoutParams(0, 1, 1f));
        // Opened by class name, with FLAG_ACTIVITY_NEW_TASK since the context is a service.
        top.addView(icon(ModernIconView.ICON_SETTINGS_GEAR, v -> service.startActivity(new Intent()
                .setClassName(service, "com.zenterel.keyboard.SettingsActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))));
        addView(top);

        list = new LinearLayout(service);
        list.setOrientation(VERTICAL);
        ScrollView scroll = new ScrollView(service);
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll fill what the top row leaves.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        fill();
    }

    // Rebuilds the list: the incognito banner, the empty note, or one card per clip.
    private void fill() {
        list.removeAllViews();
        // In incognito mode no clip is listed at all, only the banner.
        if (prefs.isIncognitoMode()) {
            list.addView(text(service.ui("Incognito mode is on\nClipboard is hidden and nothing new is being saved")));
            return;
        }
        List<ClipboardRepository.ClipEntry> entries = clips.getClips();
        if (entries.isEmpty()) list.addView(text(service.ui("Nothing copied yet")));
        for (ClipboardRepository.ClipEntry e : entries) list.addView(card(e));
    }

    private View card(ClipboardRepository.ClipEntry e) {
        // Read once when the card is built; a toggle rebuilds every card through fill to change
        // it.
        boolean open = expanded.contains(e.text);
        TextView body = text(e.text);
        body.setGravity(Gravity.START);
        if (!open) {
            body.setMaxLines(3);
            body.setEllipsize(TextUtils.TruncateAt.END);
        }
        body.setOnClickListener(v -> {
            InputConnection ic = service.getCurrentInputConnection();
            // The panel stays open, so several clips can be pasted in a row.
            if (ic != null) ic.commitText(e.text, 1);
        });
        LinearLayout actions = new LinearLayout(service);
        actions.addView(button(service.ui(e.pinned ? "Unpin" : "Pin"), v -> {
            clips.togglePin(e.text);
            // Each change rebuilds the whole list so order and pin labels follow the repository.
            fill();
        }));
        actions.addView(button(service.ui("Delete"), v -> {
            clips.removeClip(e.text);
            fill();
        }));
        // Example: a clip of 121 chars, or of four lines, gets the button. split drops trailing
        // empty strings, so trailing newlines add no lines.
        if (e.text.length() > 120 || e.text.split("\n").length > 3) {
            actions.addView(button(service.ui(open ? "Collapse" : "Expand"), v -> {
                // remove gives false when the text was not expanded, and then it is added: one
                // line toggles both ways.
                if (!expanded.remove(e.text)) expanded.add(e.text);
                fill();
            }));
        }
        LinearLayout column = new LinearLayout(service);
        column.setOrientation(VERTICAL);
        column.addView(body);
        column.addView(actions);

        LinearLayout card = new LinearLayout(service);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(round(keyboardView.getKeyBgColor()));
        card.addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // A phone number gets a call button and an email address a mail button beside it.
        if (prefs.isClipPhoneButtonEnabled() && Patterns.PHONE.matcher(e.text).matches()) {
            card.addView(button("\u260e", v -> start(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", e.text, null)))));
        }
        if (prefs.isClipMailButtonEnabled() && Patterns.EMAIL_ADDRESS.matcher(e.text).matches()) {
            card.addView(button("\u2709", v -> start(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", e.text, null)))));
        }
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins((int) (6 * dp), (int) (3 * dp), (int) (6 * dp), (int) (3 * dp));
        card.setLayoutParams(lp);
        return card;
    }

    private void start(Intent intent) {
        service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private View icon(int type, OnClickListener click) {
        ModernIconView v = new ModernIconView(service, type, keyboardView.getKeyLabelColor(),
                keyboardView.getKeySpecialBgColor());
        v.setOnClickListener(click);
        // Each icon is 48 by 40 dp with 4 dp on every side.
        LayoutParams lp = new LayoutParams((int) (48 * dp), (int) (40 * dp));
        lp.setMargins((int) (4 * dp), (int) (4 * dp), (int) (4 * dp), (int) (4 * dp));
        v.setLayoutParams(lp);
        return v;
    }

    private TextView text(String s) {
        TextView t = new TextView(service);
        t.setText(s);
        t.setTextSize(15);
        t.setTextColor(keyboardView.getKeyLabelColor());
        t.setGravity(Gravity.CENTER);
        int pad = (int) (10 * dp);
        t.setPadding(pad, pad, pad, pad);
        return t;
    }

    private TextView button(String label, OnClickListener click) {
        TextView b = text(label);
        b.setTextSize(13);
        b.setPadding((int) (12 * dp), (int) (6 * dp), (int) (12 * dp), (int) (6 * dp));
        b.setBackground(round(keyboardView.getKeySpecialBgColor()));
        b.setOnClickListener(click);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Margins only on the start and bottom keep buttons in a row apart and off the card's
        // edge.
        lp.setMargins((int) (6 * dp), 0, 0, (int) (6 * dp));
        b.setLayoutParams(lp);
        return b;
    }

    private GradientDrawable round(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // Cards and buttons share the same 10 dp rounded corners.
        d.setCornerRadius(10 * dp);
        return d;
    }
}
