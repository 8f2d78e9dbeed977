/*
 * Maps the keyboard's English UI strings to Indonesian through a fixed table built once when the
 * class loads, and provides Indonesian emoji category names. The table is private and only written
 * in the static block, so after loading it is read-only.
 */
package com.zenterel.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * All UI text for the Indonesian keyboard.
 */
final class IndonesianUi {

    /** English key -> Indonesian. A key with no entry here is shown as it is. */
    private static final Map<String, String> TEXT = new HashMap<>();

    static {
        // Lookups are exact: the em dash, capitals and spacing in each key must match the English
        // text callers pass.
        TEXT.put("Screenshot copied — paste it here", "Tangkapan layar disalin — tempel di sini");
        TEXT.put("Delete", "Hapus");
        TEXT.put("Screenshot", "Tangkapan layar");

        // Clipboard panel
        TEXT.put("Incognito mode is on\nClipboard is hidden and nothing new is being saved",
                "Mode penyamaran aktif\nPapan klip disembunyikan dan tidak ada yang baru disimpan");
        TEXT.put("Nothing copied yet", "Belum ada yang disalin");
        TEXT.put("Unpin", "Lepas sematan");
        TEXT.put("Pin", "Sematkan");
        TEXT.put("Expand", "Perluas");
        TEXT.put("Collapse", "Ciutkan");

        // GIF picker
        TEXT.put("Powered by KLIPY", "Didukung oleh KLIPY");
        TEXT.put("Search KLIPY...", "Cari di KLIPY...");
        TEXT.put("Undo", "Urungkan");

        // Emoji and GIF hints
        TEXT.put("No recent emojis yet", "Belum ada emoji terbaru");
        // The leading spaces and bullet appear in both key and value so the appended hint keeps
        // its indentation.
        TEXT.put("  •  Long-press any emoji to delete it", "  •  Tekan lama emoji untuk menghapusnya");
        TEXT.put("  •  Long-press any GIF to delete it", "  •  Tekan lama GIF untuk menghapusnya");

        TEXT.put("Loading...", "Memuat...");
        // The trailing space after the colon is kept in the translation so appended detail stays
        // separated from the label.
        TEXT.put("Couldn't load: ", "Gagal memuat: ");
        TEXT.put("No results", "Tidak ada hasil");
        // Matches the first entry of EMOJI_CATEGORIES; changing one alone would make the recent
        // section's name differ between them.
        TEXT.put("Recently used", "Baru saja digunakan");
        TEXT.put("Search results", "Hasil penelusuran");
        TEXT.put("Trending now", "Sedang tren");

        // Error toasts
        TEXT.put("This app doesn't allow sending GIFs here", "Aplikasi ini tidak mengizinkan pengiriman GIF di sini");
        TEXT.put("This app doesn't allow sending screenshots here", "Aplikasi ini tidak mengizinkan pengiriman tangkapan layar di sini");
        TEXT.put("Couldn't load GIF", "Gagal memuat GIF");
        TEXT.put("Microphone permission is needed", "Izin mikrofon diperlukan");
        TEXT.put("No internet connection for voice typing", "Tidak ada koneksi internet untuk mengetik dengan suara");
        TEXT.put("Voice typing failed", "Pengetikan suara gagal");
        TEXT.put("Voice typing isn't available on this device", "Pengetikan suara tidak tersedia di perangkat ini");
        TEXT.put("GIF copied — paste it here", "GIF disalin — tempel di sini");
    }

    private IndonesianUi() {
    }

    /**
     * For example, get("Pin") returns "Sematkan", get("Unpin") returns "Lepas sematan", and null
     * returns null because no entry matches it.
     */
    static String get(String english) {
        String text = TEXT.get(english);
        return text != null ? text : english;
    }

    /** The category names. */
    static final String[] EMOJI_CATEGORIES = {
            "Baru saja digunakan", "Wajah dan emosi", "Orang dan tubuh",
            "Alam, acara, dan Islam", "Hewan", "Makanan dan minuman",
            "Perjalanan dan tempat", "Simbol dan bendera",
    };
}
