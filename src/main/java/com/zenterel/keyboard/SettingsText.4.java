package com.zenterel.keyboard;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

// Localized text lookup for the keyboard settings screens: picks the language in use and maps
// English labels to their translations.
final class SettingsText {

    // Per-language lookup tables, built lazily from the pair arrays.
    private static final Map<String, Map<String, String>> CACHE = new HashMap<>();

    // English (exact string) -> Indonesian pairs.
    private static final String[] ID = {
        "Notification access is still on, but the feature is off and no notifications are read",
        "Akses notifikasi masih aktif, tetapi fitur ini mati dan tidak ada notifikasi yang dibaca",
        "Notification access is off", "Akses notifikasi nonaktif",
        "Photos access is still on, but screenshots are no longer saved",
        "Akses foto masih aktif, tetapi tangkapan layar tidak lagi disimpan",
        "Photos access is off", "Akses foto nonaktif",
        "Verification code suggestions are on", "Saran kode verifikasi aktif",
        "Notification access is off, so this feature is off", "Akses notifikasi nonaktif, jadi fitur ini nonaktif",
        "Tap a tone to preview it", "Ketuk nada untuk mendengarnya",
        "Typing tone", "Nada mengetik", "Swipe/delete tone", "Nada geser/hapus",
        "One-handed mode", "Mode satu tangan", "Split keyboard on large screens", "Keyboard terpisah di layar besar",
        "Remove the space before . and ,", "Hapus spasi sebelum . dan ,",
        "After a suggestion, a period or comma sticks to the word instead of following a space",
        "Setelah memilih saran, titik atau koma menempel pada kata, bukan setelah spasi",
        "Switched to %s \u2014 settings and words kept", "Beralih ke %s \u2014 pengaturan dan kata tetap tersimpan",
        "Try the keyboard here...", "Coba keyboard di sini...",
        "bkey Plus settings", "Pengaturan bkey Plus", "bkey settings", "Pengaturan bkey",
        "1. Enable the keyboard", "1. Aktifkan keyboard",
        "Opens the system's keyboard list", "Membuka daftar keyboard sistem",
        "Enabled and currently selected", "Aktif dan sedang dipilih",
        "Switch to it", "Beralih ke keyboard ini",
        "2. Switch to it", "2. Beralih ke keyboard ini",
        "Opens the input method picker", "Membuka pemilih metode input",
        "Language", "Bahasa",
        "Theme, key style & size", "Tema, gaya tombol & ukuran",
        "Preferences", "Preferensi",
        "Corrections & suggestions", "Koreksi & saran",
        "Swipe gestures & animation", "Gestur geser & animasi",
        "Sound & vibration", "Suara & getaran",
        "Emojis & symbols", "Emoji & simbol",
        "Smart clipboard", "Papan klip pintar",
        "Word shortcuts", "Pintasan kata",
        "Typing stats", "Statistik mengetik",
        "About & maintenance", "Tentang & pemeliharaan",
        " \u2014 All rights reserved", " \u2014 Hak cipta dilindungi",
        "Auto theme", "Tema otomatis",
        "White theme", "Tema putih",
        "Midnight theme", "Tema tengah malam",
        "Forest theme", "Tema hutan",
        "bkey black theme", "Tema hitam bkey",
        "Error log", "Log kesalahan",
        "No errors logged yet", "Belum ada kesalahan yang tercatat",
        "\ud83d\udce7 Email developer", "\ud83d\udce7 Email pengembang",
        "Error report", "Laporan kesalahan",
        "Send error log", "Kirim log kesalahan",
        "Share error log", "Bagikan log kesalahan",
        "\ud83d\uddd1\ufe0f Clear", "\ud83d\uddd1\ufe0f Hapus",
        "1 hour", "1 jam",
        "4 hours", "4 jam",
        "1 day", "1 hari",
        "3 days", "3 hari",
        "1 week", "1 minggu",
        "2 weeks", "2 minggu",
        "30 days", "30 hari",
        "Never", "Tidak pernah",
        "Auto-delete old clipboard items & screenshot", "Hapus otomatis item papan klip lama & tangkapan layar",
        "Auto-delete old clipboard items", "Hapus otomatis item papan klip lama",
        "Keep for: ", "Simpan selama: ",
        "  (pinned items are kept)", "  (item yang disematkan tetap disimpan)",
        "Auto-delete old items & screenshot", "Hapus otomatis item lama & tangkapan layar",
        "Auto-delete old items", "Hapus otomatis item lama",
        "Arabic", "Arab", "Spanish", "Spanyol", "French", "Prancis", "Urdu", "Urdu",
        "English", "Inggris", "Hindi", "Hindi", "Indonesian", "Indonesia", "Bangla", "Bengali",
        "Suggested for you", "Disarankan untuk Anda",
        "Other languages", "Bahasa lain",
        "Bangla layout:", "Tata letak keyboard Bengali:",
        "Phonetic", "Fonetik",
        "Enable two or more languages to switch via space-bar swipe or the \ud83c\udf10 button.",
            "Aktifkan dua bahasa atau lebih untuk beralih dengan menggeser spasi atau tombol \ud83c\udf10.",
        "French keyboard layout:", "Tata letak keyboard Prancis:",
        "AZERTY (France, Belgium)", "AZERTY (Prancis, Belgia)",
        "Switch order", "Urutan peralihan",
        "Press and hold a language card, then drag to reorder it", "Tekan lama kartu bahasa, lalu seret untuk mengubah urutannya",
        "Switch by swiping the space bar", "Beralih dengan menggeser spasi",
        "When on, swipe the space bar left or right to switch languages.\nWhen off, a \ud83c\udf10 button is shown instead",
            "Jika aktif, geser spasi ke kiri atau kanan untuk beralih bahasa.\nJika nonaktif, tombol \ud83c\udf10 ditampilkan sebagai gantinya",
        "Needs two or more languages enabled to work", "Perlu dua bahasa atau lebih yang aktif agar berfungsi",
        "Photos permission was not granted, so screenshots can't be saved", "Izin foto tidak diberikan, jadi tangkapan layar tidak dapat disimpan",
        "Auto-capitalize sentences", "Huruf kapital otomatis di awal kalimat",
            "Capitalizes the first letter of each sentence and new line in Latin-letter languages",
            "Membuat huruf pertama setiap kalimat dan baris baru menjadi kapital dalam bahasa berhuruf Latin",
        "Always show uppercase English keycaps", "Selalu tampilkan tombol huruf Inggris dalam huruf kapital",
        "Shows the English keys (Q W E R T Y) in bold capitals", "Menampilkan tombol huruf Inggris (Q W E R T Y) dalam huruf kapital tebal",
        "Double-tap space for period", "Ketuk spasi dua kali untuk titik",
        "Two quick taps on space insert a period followed by a space",
            "Dua ketukan cepat pada spasi menyisipkan titik diikuti spasi",
        "Auto-switch after apostrophe", "Beralih otomatis setelah apostrof",
        "In the symbols layout, switch back to the letters after typing an apostrophe (')",
            "Di tata letak simbol, kembali ke huruf setelah mengetik apostrof (')",
        "Auto-space after ? and !", "Spasi otomatis setelah ? dan !",
        "Adds a space when you type a letter or number right after ? or !",
            "Menambahkan spasi saat Anda mengetik huruf atau angka tepat setelah ? atau !",
        "Popup on key press", "Munculan saat tombol ditekan",
        "Shows the letter enlarged above the key when you press it. Hides when you start swiping",
            "Menampilkan huruf yang diperbesar di atas tombol saat Anda menekannya. Disembunyikan saat Anda mulai menggeser",
        "Number row", "Baris angka",
        "Adds a permanent 1-0 row above the keyboard, no need to open symbols",
            "Menambahkan baris 1-0 tetap di atas keyboard, tanpa perlu membuka simbol",
        "Number row for passwords", "Baris angka untuk kata sandi",
        "Always shows the number row in password fields, even if it's off elsewhere",
            "Selalu menampilkan baris angka di kolom kata sandi, meskipun nonaktif di tempat lain",
        "Arabic-Indic digits (\u0661\u0662\u0663)", "Angka Arab-India (\u0661\u0662\u0663)",
        "Types \u0661\u0662\u0663 instead of 123 on the Arabic keyboard (works with the number row)",
            "Mengetik \u0661\u0662\u0663 alih-alih 123 di keyboard Arab (berfungsi dengan baris angka)",
        "Incognito mode", "Mode penyamaran",
        "Learns no new words and saves nothing to the clipboard. Passwords, emails and links are never learned anyway",
            "Tidak mempelajari kata baru dan tidak menyimpan apa pun ke papan klip. Kata sandi, email, dan tautan memang tidak pernah dipelajari",
        "Hide my learned words while incognito", "Sembunyikan kata yang saya ajarkan saat mode penyamaran",
        "In incognito, suggestions come only from the base dictionary, not from words you taught it",
            "Dalam mode penyamaran, saran hanya dari kamus dasar, bukan dari kata yang Anda ajarkan",
        "One-handed mode:", "Mode satu tangan:",
        "Off (full width)", "Nonaktif (lebar penuh)",
        "Left side", "Sisi kiri",
        "Right side", "Sisi kanan",
        "Split keyboard on large screens:", "Keyboard terpisah di layar besar:",
        "Automatic (wide screens)", "Otomatis (layar lebar)",
        "Always on", "Selalu aktif",
        "Always off (single piece)", "Selalu nonaktif (satu bagian)",
        "Vibration strength: ", "Kekuatan getaran: ",
        "System default", "Bawaan sistem",
        "Letter font", "Font huruf",
        "Default", "Bawaan",
        "Default Bold", "Bawaan tebal",
        "Tajawal Bold", "Tajawal Tebal",
        "Theme color", "Warna tema",
        "Matte black", "Hitam doff",
        "Clean white", "Putih bersih",
        "Midnight slate", "Abu-abu tengah malam",
        "Forest green", "Hijau hutan",
        "Key shape", "Bentuk tombol",
        "bkey modern", "bkey modern",
        "Pill", "Pil",
        "Borderless", "Tanpa bingkai",
        "Outline", "Garis tepi",
        "Soft raised", "Timbul lembut",
        "Circles", "Lingkaran",
        "Glass", "Kaca",
        "Enter key color", "Warna tombol Enter",
        "Blue", "Biru",
        "Green", "Hijau",
        "Red", "Merah",
        "Burgundy", "Merah marun",
        "Key letter size", "Ukuran huruf tombol",
        "Overall keyboard height", "Tinggi keyboard keseluruhan",
        "Suggestion bar height", "Tinggi bilah saran",
        "Suggestion text size", "Ukuran teks saran",
        "No enlargement", "Tanpa pembesaran",
        "Custom", "Kustom",
        "Save new words automatically while typing", "Simpan kata baru secara otomatis saat mengetik",
        "The keyboard learns any new word you type and remembers it",
            "Keyboard mempelajari setiap kata baru yang Anda ketik dan mengingatnya",
        "Predict the next word automatically after space", "Prediksi kata berikutnya secara otomatis setelah spasi",
        "Shows the top 3 predicted words based on your previous sentence",
            "Menampilkan 3 kata prediksi teratas berdasarkan kalimat Anda sebelumnya",
        "Silent auto-correct on space", "Koreksi otomatis diam-diam saat spasi",
        "On space, replaces a misspelled word with the closest correct one. Backspace right away to undo. When off, the fix only shows as a suggestion",
            "Saat spasi ditekan, mengganti kata yang salah eja dengan kata benar terdekat. Tekan hapus segera untuk membatalkan. Jika mati, perbaikan hanya muncul sebagai saran",
        "Stronger correction", "Koreksi lebih kuat",
        "Also fixes less certain mistakes. Fixes more, but may sometimes be wrong. Backspace to undo",
            "Juga memperbaiki kesalahan yang kurang pasti. Memperbaiki lebih banyak, tetapi kadang bisa salah. Tekan hapus untuk membatalkan",
        "Voice typing button (mic)", "Tombol ketik suara (mikrofon)",
        "Mic on the right of the suggestion row: tap and speak", "Mikrofon di kanan baris saran: ketuk lalu bicara",
        "Verification code (OTP) suggestions", "Saran kode verifikasi (OTP)",
        "From WhatsApp & messages", "Dari WhatsApp & pesan",
        "Type a sentence here to train the keyboard instantly...", "Ketik kalimat di sini untuk melatih keyboard secara langsung...",
        "Save & train predictions on this sentence", "Simpan & latih prediksi dengan kalimat ini",
        "Words and next-word predictions saved!", "Kata dan prediksi kata berikutnya tersimpan!",
        "Clear all learned words", "Hapus semua kata yang dipelajari",
        "All learned words were cleared", "Semua kata yang dipelajari telah dihapus",
        "Learned words", "Kata yang dipelajari",
        "%s saved words \u2022 search & delete", "%s kata tersimpan \u2022 cari & hapus",
        "Downloading the update now...", "Sedang mengunduh pembaruan...",
        "Checking for an update...", "Memeriksa pembaruan...",
        "The app is already up to date", "Aplikasi sudah versi terbaru",
        "Automatic download failed, opening the link in your browser instead", "Unduhan otomatis gagal, tautan dibuka di browser Anda sebagai gantinya",
        "The keyboard checks only a newly arrived WhatsApp or default messages-app notification and shows the verification code in the middle suggestion slot for 60 seconds. Everything is processed on your device only \u2014 nothing is sent to any server",
            "Keyboard hanya memeriksa notifikasi WhatsApp atau aplikasi pesan bawaan yang baru masuk dan menampilkan kode verifikasi di slot saran tengah selama 60 detik. Semuanya diproses hanya di perangkat Anda \u2014 tidak ada yang dikirim ke server mana pun",
        "Auto-suggest verification code from WhatsApp & messages", "Sarankan kode verifikasi otomatis dari WhatsApp & pesan",
        "Reads only WhatsApp and default messages-app notifications (no other app) looking for a verification code, and shows it in the middle suggestion slot for 60 seconds. Fully on-device, nothing sent to any server. Needs \"Notification access\", which you enable yourself on the Android screen that opens",
            "Hanya membaca notifikasi WhatsApp dan aplikasi pesan bawaan (tidak ada aplikasi lain) untuk mencari kode verifikasi, lalu menampilkannya di slot saran tengah selama 60 detik. Sepenuhnya di perangkat, tidak ada yang dikirim ke server mana pun. Memerlukan \"Akses notifikasi\", yang Anda aktifkan sendiri di layar Android yang terbuka",
        "Enable notification access for bkey on the screen that opens", "Aktifkan akses notifikasi untuk bkey di layar yang terbuka",
        "\u26a0\ufe0f You're back on the basic build without this feature", "\u26a0\ufe0f Anda kembali ke versi dasar tanpa fitur ini",
        "\u26a0\ufe0f This feature needs an app update", "\u26a0\ufe0f Fitur ini memerlukan pembaruan aplikasi",
        "You had this on before. It turned off because you installed an update from the project's GitHub page link instead of the \"Update the app\" button in the main Settings menu. The page link gives the basic build without OTP, which replaces your app and removes the permission.\n\nUpdate the app only with the \"Update the app\" button in the main Settings menu; it keeps this feature on. Turn it back on from here:",
            "Sebelumnya fitur ini aktif. Fitur ini nonaktif karena Anda memasang pembaruan dari tautan halaman GitHub proyek, bukan dari tombol \"Perbarui aplikasi\" di menu Pengaturan utama. Tautan halaman memberikan versi dasar tanpa OTP, yang menggantikan aplikasi Anda dan menghapus izinnya.\n\nPerbarui aplikasi hanya dengan tombol \"Perbarui aplikasi\" di menu Pengaturan utama; fitur ini akan tetap aktif. Aktifkan kembali dari sini:",
        "Your installed version doesn't request notification access. This feature needs an update that adds it, and Google Play Protect may block that update with a warning screen. This is standard Google behavior for apps outside the Play Store that request this access; it is not a bug or a malware flag.\n\nTo use the feature, turn off Play Protect scanning with these steps, then download the update:",
            "Versi yang terpasang tidak meminta akses notifikasi. Fitur ini memerlukan pembaruan yang menambahkannya, dan Google Play Protect mungkin memblokir pembaruan itu dengan layar peringatan. Ini adalah perilaku standar Google untuk aplikasi di luar Play Store yang meminta akses ini; ini bukan bug atau tanda malware.\n\nUntuk memakai fitur ini, nonaktifkan pemindaian Play Protect dengan langkah berikut, lalu unduh pembaruannya:",
        "1. Open the Google Play Store app.\n2. Tap your profile picture, top right.\n3. Tap Play Protect.\n4. Tap the \u2699\ufe0f settings icon, top right.\n5. Turn off \"Scan apps with Play Protect\".\n6. Download and install the update from the button below.\n7. Turn the setting back on afterward.",
            "1. Buka aplikasi Google Play Store.\n2. Ketuk foto profil Anda, di kanan atas.\n3. Ketuk Play Protect.\n4. Ketuk ikon setelan \u2699\ufe0f, di kanan atas.\n5. Nonaktifkan \"Pindai aplikasi dengan Play Protect\".\n6. Unduh dan pasang pembaruan dari tombol di bawah.\n7. Aktifkan kembali setelannya setelah itu.",
        "\u2b07\ufe0f Download the update (full build)", "\u2b07\ufe0f Unduh pembaruan (versi lengkap)",
        "Words learned", "Kata yang dipelajari",
        "Tap \u00d7 next to any word to remove it from the dictionary", "Ketuk \u00d7 di samping kata untuk menghapusnya dari kamus",
        "Search for a word...", "Cari kata...",
        "Most used (%s)", "Paling sering dipakai (%s)",
        "Search results (%s of %s)", "Hasil pencarian (%s dari %s)",
        "No saved words yet. Type some sentences and they'll show up here.",
            "Belum ada kata tersimpan. Ketik beberapa kalimat dan kata-katanya akan muncul di sini.",
        "No word matches your search.", "Tidak ada kata yang cocok dengan pencarian Anda.",
        "Emoji size in the list", "Ukuran emoji dalam daftar",
        "Clear \"Recently used\" section", "Hapus bagian \"Baru saja digunakan\"",
        "Removes the recent emojis from the panel", "Menghapus emoji terbaru dari panel",
        "Recent emojis cleared", "Emoji terbaru telah dihapus",
        "Hide the emoji key", "Sembunyikan tombol emoji",
        "A comma key takes its place; long-press it to open emoji",
            "Tombol koma menggantikannya; tekan lama untuk membuka emoji",
        "If this card is grey, the language key is shown in place of the emoji key",
            "Jika kartu ini abu-abu, tombol bahasa ditampilkan di tempat tombol emoji",
        "Show the GIF tab in the emoji panel", "Tampilkan tab GIF di panel emoji",
        "Turn off to hide the GIF tab from the panel", "Nonaktifkan untuk menyembunyikan tab GIF dari panel",
        "Clear flying-word animation above the keyboard", "Animasi kata terbang yang jelas di atas keyboard",
        "When you swipe up, the chosen word flies above the keyboard and fades",
            "Saat Anda menggeser ke atas, kata yang dipilih terbang di atas keyboard lalu memudar",
        "Key bounce animation on press", "Animasi pantulan tombol saat ditekan",
        "The key shrinks and springs back on each tap", "Tombol mengecil lalu memantul kembali setiap diketuk",
        "Horizontal swipe to delete a whole word", "Geser horizontal untuk menghapus satu kata utuh",
        "Swipe sideways over the keys to delete the last word at once",
            "Geser ke samping di atas tombol untuk menghapus kata terakhir sekaligus",
        "Horizontal swipe to select", "Geser horizontal untuk memilih",
        "Swipe the opposite way of swipe-to-delete to select text",
            "Geser berlawanan arah dengan geser-hapus untuk memilih teks",
        "All text", "Semua teks",
        "Current paragraph", "Paragraf saat ini",
        "Swipe down to copy/paste", "Geser ke bawah untuk salin/tempel",
        "Swipe down over the keys to copy; for one minute after copying it pastes instead",
            "Geser ke bawah di atas tombol untuk menyalin; selama satu menit setelah menyalin, gerakan ini menempel",
        "Swipe down for the symbols layout", "Geser ke bawah untuk tata letak simbol",
        "Swipe down over the keys to open symbols for the current language, and again to go back",
            "Geser ke bawah di atas tombol untuk membuka simbol bahasa saat ini, dan geser lagi untuk kembali",
        "Swipe-to-delete direction:", "Arah geser untuk menghapus:",
        "Left to right  \u25b6", "Kiri ke kanan  \u25b6",
        "Right to left  \u25c0", "Kanan ke kiri  \u25c0",
        "The select-all swipe automatically takes the opposite direction of this choice",
            "Geser pilih-semua otomatis memakai arah kebalikan dari pilihan ini",
        "Move the cursor by holding and dragging the space bar", "Pindahkan kursor dengan menahan dan menyeret spasi",
        "Hold the space bar and drag to move the cursor. A quick swipe still switches the language",
            "Tahan tombol spasi lalu seret untuk memindahkan kursor. Geser cepat tetap mengganti bahasa",
        "Update the app", "Perbarui aplikasi",
        "Tap to download the latest update", "Ketuk untuk mengunduh pembaruan terbaru",
        "What's new in v", "Yang baru di v",
        "Source code", "Kode sumber",
        "Backup & restore", "Cadangkan & pulihkan",
        "Save your words and shortcuts to a file and restore them on any device",
            "Simpan kata dan pintasan Anda ke file dan pulihkan di perangkat mana pun",
        "View any error the app ran into and send it straight to the developer's email",
            "Lihat kesalahan yang dialami aplikasi dan kirim langsung ke email pengembang",
        "What's new", "Yang baru",
        "No notes for this version", "Tidak ada catatan untuk versi ini",
        "Words in your backup", "Kata dalam cadangan Anda",
        "These words will be saved to the file", "Kata-kata ini akan disimpan ke file",
        "Saved in the same file", "Disimpan di file yang sama",
        "Back up now", "Cadangkan sekarang",
        "Creates a JSON file in a place you choose", "Membuat file JSON di tempat yang Anda pilih",
        "Couldn't open the file picker", "Tidak dapat membuka pemilih file",
        "Restore from a file", "Pulihkan dari file",
        "Merges the words without deleting what you have now",
            "Menggabungkan kata tanpa menghapus yang sudah Anda miliki",
        "The file is plain text and holds your words unencrypted, so keep it somewhere private. Restoring only adds; it never deletes anything.",
            "File ini berupa teks biasa dan menyimpan kata Anda tanpa enkripsi, jadi simpan di tempat pribadi. Memulihkan hanya menambahkan; tidak pernah menghapus apa pun.",
        "Backup saved", "Cadangan disimpan",
        "Couldn't save the backup", "Tidak dapat menyimpan cadangan",
        "This isn't a bkey backup file", "Ini bukan file cadangan bkey",
        "Restored %s words and %s shortcuts", "%s kata dan %s pintasan dipulihkan",
        "Couldn't restore: the file isn't valid", "Tidak dapat memulihkan: file tidak valid",
        "Words by language", "Kata per bahasa",
        "Start typing and the shares will show here", "Mulailah mengetik dan persentasenya akan muncul di sini",
        "Grows as you type, and stays on your device only",
            "Bertambah saat Anda mengetik, dan hanya tersimpan di perangkat Anda",
        "Words picked by swiping up", "Kata yang dipilih dengan geser ke atas",
        "Every suggestion you swiped up from the suggestion bar",
            "Setiap saran yang Anda geser ke atas dari bilah saran",
        "Share of words by swiping", "Persentase kata dengan menggeser",
        "Of all the words you wrote since this update",
            "Dari semua kata yang Anda tulis sejak pembaruan ini",
        "Taps saved by swiping (approx.)", "Ketukan yang dihemat dengan menggeser (perkiraan)",
        "Letters you did not have to type thanks to suggestions",
            "Huruf yang tidak perlu Anda ketik berkat saran",
        "Words deleted with one swipe", "Kata yang dihapus dengan satu geseran",
        "Each time you removed a whole word with the sideways swipe",
            "Setiap kali Anda menghapus satu kata utuh dengan geser ke samping",
        "These are counts only; no text you type is stored, except the words the keyboard corrected for you, which stay on this device.",
            "Ini hanya hitungan; tidak ada teks yang Anda ketik yang disimpan, kecuali kata yang dikoreksi keyboard untuk Anda, yang tetap di perangkat ini.",
        "Words you mistype most", "Kata yang paling sering salah ketik",
        "Words the keyboard corrected for you most often", "Kata yang paling sering dikoreksi keyboard untuk Anda",
        "Nothing yet, it fills in as you type", "Belum ada, akan terisi saat Anda mengetik",
        "Enable instant typing sound (Zero-Latency SoundPool)", "Aktifkan suara ketik instan (Zero-Latency SoundPool)",
        "Instant sound feedback with 5 tone profiles", "Umpan balik suara instan dengan 5 profil nada",
        "Enable clear swipe/delete sound", "Aktifkan suara geser/hapus yang jelas",
        "A clearly audible swipe tone when picking a suggested word or swiping to delete", "Nada geser yang terdengar jelas saat memilih kata saran atau menggeser untuk menghapus",
        "Enable vibration on touch", "Aktifkan getaran saat disentuh",
        "A light haptic buzz on key press and swipe", "Getaran ringan saat tombol ditekan dan digeser",
        "Sound volume: ", "Volume suara: ",
        "Swipe/delete sound level: ", "Level suara geser/hapus: ",
        "1. Choose the typing-tone profile (tap to preview):", "1. Pilih profil nada ketik (ketuk untuk pratinjau):",
        "2. Choose the swipe/delete-tone profile (tap to preview):", "2. Pilih profil nada geser/hapus (ketuk untuk pratinjau):",
        "Save last screenshot to clipboard", "Simpan tangkapan layar terakhir ke papan klip",
        "Shows a single thumbnail in the clipboard list; each new screenshot replaces the last",
            "Menampilkan satu gambar kecil di daftar papan klip; setiap tangkapan layar baru menggantikan yang terakhir",
        "Show last copied text in suggestions", "Tampilkan teks terakhir yang disalin di saran",
        "Copied text shows in the middle suggestion for a minute",
            "Teks yang disalin muncul di saran tengah selama satu menit",
        "Call button for copied numbers", "Tombol panggil untuk nomor yang disalin",
        "Shows next to a number in the clipboard and opens the dialer with it filled in",
            "Muncul di samping nomor di papan klip dan membuka aplikasi telepon dengan nomor terisi",
        "Mail button for copied emails", "Tombol email untuk alamat email yang disalin",
        "Shows next to an email in the clipboard and opens a new message with it in the To field",
            "Muncul di samping email di papan klip dan membuka pesan baru dengan alamat itu di kolom Kepada",
        "Auto-expand shortcut on space", "Perluas pintasan otomatis saat spasi",
        "Typing the shortcut then pressing space automatically replaces it with the full phrase",
            "Mengetik pintasan lalu menekan spasi otomatis menggantinya dengan frasa lengkap",
        "Shortcut (e.g. omw)", "Pintasan (mis. otw)",
        "Full phrase (e.g. on my way)", "Frasa lengkap (mis. on the way)",
        "Save shortcut", "Simpan pintasan",
        "Classic bkey", "bkey klasik",
        "Modern pill", "Pil modern",
        "bkey borderless", "bkey tanpa bingkai",
        "Light outline", "Garis tepi tipis",
        "3D keycaps", "Tombol 3D",
        "Version %s", "Versi %s",
        "Version ", "Versi ",
        "Auto", "Otomatis"
    };

    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private SettingsText() {}

    // Resolve the language used for settings text.
    // Prefer the first locale from the Context's own Configuration,
    // then fall back to the global default, then English.
    static String languageOf(Context context) {
        String lang = null;
        // Any exception while reading the Context's configuration is swallowed and leaves lang
        // null, which sends the lookup to Locale.getDefault().
        try {
            android.os.LocaleList locales =
                    context.getResources().getConfiguration().getLocales();
            // An empty LocaleList leaves lang null, so the default locale is used instead.
            if (locales != null && locales.size() > 0) {
                // Only the top preferred locale counts, and only its language part, so "fr-CA" and
                // "fr-FR" both give "fr".
                lang = locales.get(0).getLanguage();
            }
        } catch (Exception ignored) {}
        if (lang == null) lang = java.util.Locale.getDefault().getLanguage();
        if (lang == null) return "en";
        // Locale.ROOT keeps the lowercasing independent of the device locale. Under a Turkish
        // default, "I" would become a dotless i and miss every case below.
        lang = lang.toLowerCase(java.util.Locale.ROOT);
        // Locale.getLanguage() reports Indonesian as the old code "in", while pairsFor is keyed
        // "id". Without this rewrite an Indonesian device would fall through to "en".
        if ("in".equals(lang)) lang = "id";   // legacy Indonesian code
        // Every code not listed here ends up as "en", so get() only ever receives one of these six
        // codes or "en" from this method.
        switch (lang) {
            case "ar":
            case "es":
            case "fr":
            case "hi":
            case "id":
            case "ur":
                return lang;
            default: return "en";
        }
    }

    // Look up the localized string for `english`; falls back to the English text.
    static synchronized String get(String langCode, String english) {
        // The whole lookup is synchronized because CACHE is a plain HashMap that is filled lazily,
        // and HashMap is not thread-safe. A null langCode passes CACHE.get but throws a
        // NullPointerException in the switch inside pairsFor.
        Map<String, String> table = CACHE.get(langCode);
        if (table == null) {
            String[] pairs = pairsFor(langCode);
            // pairs.length is twice the entry count, so with HashMap's 0.75 load factor the table
            // never resizes while filling. For example, 300 elements give 150 entries, a capacity
            // of 512 and a resize threshold of 384.
            table = new HashMap<>(pairs.length);
            // Pairs are read as (English, translation) at even and odd positions. The i + 1 bound
            // drops a trailing unpaired element instead of reading past the end: with 5 elements,
            // only indexes 0-3 are used and index 4 is ignored.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // A repeated English key overwrites the earlier one, so the last translation
                // listed for it wins.
                table.put(pairs[i], pairs[i + 1]);
            }
            // The table is cached even when it is empty, so a language without pairs is built only
            // once and later calls are a single map lookup. Tables stay for the life of the
            // process and are never rebuilt.
            CACHE.put(langCode, table);
        }
        String localized = table.get(english);
        // Untranslated text falls back to the key itself. Format placeholders such as %s appear in
        // both the key and its translation, so callers format the returned string afterward. For
        // example, "Version %s" becomes "Versi %s" before the number is filled in.
        return localized != null ? localized : english;
    }

    /**
     * Maps a language code to its alternating (English, translation) array. The arrays are
     * returned as they are, not copied, and get() only reads them.
     */
    private static String[] pairsFor(String langCode) {
        switch (langCode) {
            case "id": return ID;
            case "fr": return FR;
            case "ur": return UR;
            case "hi": return HI;
            case "es": return ES;
            // Any other code, including "en", gets an empty array, so every lookup in that
            // language returns the English text unchanged.
            default: return new String[0];
        }
    }
}
