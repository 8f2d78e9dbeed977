/*
 * Plays keyboard feedback sounds for taps, backspace and swipes, either through the platform's
 * key-click effect or through a SoundPool filled with short clips synthesised in code. When first
 * needed, ensureLoaded creates the pool and starts a background thread. That thread either loads
 * cached WAV files from the app cache or builds each clip from decaying sine resonances and
 * filtered noise bursts, writes it as 16-bit mono WAV and loads it. Loaded ids sit in per-profile
 * arrays that the play methods read, with 0 meaning nothing to play. releaseSounds empties them so
 * a later ensureLoaded rebuilds everything.
 */
package com.zenterel.keyboard;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class SoundController {

    /**
     * Used both as the synthesis rate for every clip and as the rate written into each WAV header,
     * so the two always agree.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * Taps arriving closer together than this are dropped by playKeyClick so fast typing does not
     * stack overlapping clicks.
     */
    private static final long KEY_CLICK_MIN_GAP_MS = 25;
    private final Context context;
    private final KeyboardPreferences prefs;
    private final AudioManager audioManager;
    private SoundPool soundPool;
    private final int[] tapSoundIds = new int[11];   // indexed by profile
    /**
     * Slot 5 in both id arrays is never filled, so a profile of 5 finds id 0 and plays nothing
     * from the pool.
     */
    private final int[] swipeSoundIds = new int[11];
    /**
     * Zero means not loaded; the play methods skip any id of 0, and finishSound returns 0 when
     * building fails.
     */
    private int backspaceSoundId = 0;
    /**
     * Stored in SystemClock uptime milliseconds, which is the clock playKeyClick compares against.
     */
    private long lastKeyClickUptime = 0;

    public SoundController(Context context, KeyboardPreferences prefs) {
        this.context = context.getApplicationContext();
        this.prefs = prefs;
        // May be null when the service is missing; both click methods check for that before
        // calling it.
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Creates the pool right away only if the current preferences need it; otherwise the first
        // later ensureLoaded call does it.
        ensureLoaded();
    }

    /**
     * Synchronized with releaseSounds so two callers cannot both see a null pool and create two.
     * Returns at once while a pool exists, so calling it before every play is cheap.
     */
    public synchronized void ensureLoaded() {
        if (soundPool != null) return;
        // The tap side only needs the pool for synthesised profiles; the system profile goes
        // through AudioManager instead.
        boolean needLoad = (prefs.isSoundEnabled() && prefs.getSoundProfile() != KeyboardPreferences.SOUND_PROFILE_SYSTEM)
                // Swipe sounds always need SoundPool, even when the tap profile is "system default".
                || (prefs.isSwipeSoundEnabled() && prefs.getSwipeSoundProfile() != KeyboardPreferences.SWIPE_SOUND_SILENT);
        // With every sound off or set to system/silent, no pool and no cache files are made.
        if (!needLoad) return;
        initSoundPool();
    }

    private void initSoundPool() {
        try {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Up to 12 clips can overlap, which matters when rapid taps or swipes replay the same
            // short sample.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(12)
                    .setAudioAttributes(aa)
                    .build();
        } catch (Exception e) {
            AppLogger.log("SoundController", "initSoundPool()", e);
        }
        // Disk and synthesis work runs off the calling thread; play calls made before it finishes
        // find ids still 0 and stay silent.
        new Thread(this::loadOrBuildSounds, "SoundController-load").start();
    }

    public void release() {
        // Same as releaseSounds; kept as a separate public entry point.
        releaseSounds();
    }

    public synchronized void releaseSounds() {
        try {
            // Releasing the pool frees every loaded sample, so the ids below are meaningless
            // afterwards and are reset to 0.
            if (soundPool != null) soundPool.release();
        } catch (Exception e) {
            AppLogger.log("SoundController", "releaseSounds()", e);
        }
        soundPool = null;
        Arrays.fill(tapSoundIds, 0);
        Arrays.fill(swipeSoundIds, 0);
        backspaceSoundId = 0;
    }

    private void loadOrBuildSounds() {
        try {
            // Clips are cached in a named subfolder of the app cache, so files only need building
            // once until the cache is cleared.
            File dir = new File(context.getCacheDir(), "bb_sounds_v10");
            if (!dir.exists()) dir.mkdirs();

            // Maps each file index to its profile slot: index i goes to profile profiles[i], so
            // the sixth file (index 5) lands in slot 6 and slot 5 is skipped.
            int[] profiles = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10};
            String[] tapFiles = {
                "tap_bb_classic.wav", "tap_bb_q10.wav", "tap_gboard_pop.wav",
                "tap_mech_switch.wav", "tap_ios_tick.wav", "tap_typewriter.wav",
                "tap_wooden.wav", "tap_waterdrop.wav", "tap_glass.wav", "tap_bb_original.wav"
            };
            String[] swipeFiles = {
                "sw_air_flick.wav", "sw_velvet.wav", "sw_double_pulse.wav",
                "sw_harmonic.wav", "sw_whoosh.wav", "sw_glass_ping.wav",
                "sw_paper.wav", "sw_bubble.wav", "sw_triple_tick.wav", "sw_bb_original.wav"
            };

            // The cache counts as ready only when all 21 files exist: the backspace clip, ten tap
            // clips and ten swipe clips. A single missing file causes a full rebuild.
            boolean allReady = new File(dir, "tap_backspace_soft.wav").exists();
            for (String f : tapFiles) allReady = allReady && new File(dir, f).exists();
            for (String f : swipeFiles) allReady = allReady && new File(dir, f).exists();

            // Fast path: the files already exist, so each is just handed to SoundPool without any
            // synthesis.
            if (allReady) {
                for (int i = 0; i < profiles.length; i++) {
                    tapSoundIds[profiles[i]] = soundPool.load(new File(dir, tapFiles[i]).getAbsolutePath(), 1);
                    swipeSoundIds[profiles[i]] = soundPool.load(new File(dir, swipeFiles[i]).getAbsolutePath(), 1);
                }
                backspaceSoundId = soundPool.load(new File(dir, "tap_backspace_soft.wav").getAbsolutePath(), 1);
                return;
            }

            // Slow path: every build method synthesises, writes and loads its clip, returning the
            // SoundPool id or 0 on failure. The index pairs repeat the profiles table by hand,
            // with slot 5 again left empty.
            tapSoundIds[0] = buildBlackBerryClassicTapWav(dir, tapFiles[0]);
            tapSoundIds[1] = buildBlackBerryQ10DeepWav(dir, tapFiles[1]);
            tapSoundIds[2] = buildGboardRisingPopWav(dir, tapFiles[2]);
            tapSoundIds[3] = buildMechanicalDoubleClickWav(dir, tapFiles[3]);
            tapSoundIds[4] = buildIosCrispTickWav(dir, tapFiles[4]);
            tapSoundIds[6] = buildTypewriterTapWav(dir, tapFiles[5]);
            tapSoundIds[7] = buildWoodenTapWav(dir, tapFiles[6]);
            tapSoundIds[8] = buildWaterDropTapWav(dir, tapFiles[7]);
            tapSoundIds[9] = buildSoftGlassTapWav(dir, tapFiles[8]);
            tapSoundIds[10] = buildBlackBerryOriginalTapWav(dir, tapFiles[9]);
            backspaceSoundId = buildSoftBackspaceWav(dir, "tap_backspace_soft.wav");

            swipeSoundIds[0] = buildSwipeAirFlickWav(dir, swipeFiles[0]);
            swipeSoundIds[1] = buildSwipeVelvetShimmerWav(dir, swipeFiles[1]);
            swipeSoundIds[2] = buildSwipeDoublePulseWav(dir, swipeFiles[2]);
            swipeSoundIds[3] = buildSwipeHarmonicGlideWav(dir, swipeFiles[3]);
            swipeSoundIds[4] = buildSwipeWarmWhooshWav(dir, swipeFiles[4]);
            swipeSoundIds[6] = buildSwipeGlassPingWav(dir, swipeFiles[5]);
            swipeSoundIds[7] = buildSwipePaperSwishWav(dir, swipeFiles[6]);
            swipeSoundIds[8] = buildSwipeBubbleRiseWav(dir, swipeFiles[7]);
            swipeSoundIds[9] = buildSwipeTripleTickWav(dir, swipeFiles[8]);
            swipeSoundIds[10] = buildSwipeBlackBerryOriginalWav(dir, swipeFiles[9]);

        } catch (Exception e) {
            AppLogger.log("SoundController", "loadOrBuildSounds()", e);
        }
    }

    /**
     * Adds a sine whose pitch glides linearly from f0 to f1 over the first third of the remaining
     * samples and then holds at f1. Its envelope is an exponential decay times a linear attack.
     * Example: decayMs 5 gives a time constant of 220.5 samples, and clickMs 0.15 gives about 6.6
     * samples of attack. When f0 equals f1 the tone has constant pitch.
     */
    private static void addResonance(double[] out, int start, double f0, double f1, double decayMs, double amp, double clickMs) {
        int n = out.length - start;
        double decay = decayMs / 1000.0 * SAMPLE_RATE;
        // The floor of one sample keeps the attack division defined when clickMs is zero or tiny.
        double click = Math.max(1, clickMs / 1000.0 * SAMPLE_RATE);
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double t = i;
            double progress = Math.min(1.0, t / Math.max(1, n) * 3.0);
            double freq = f0 + (f1 - f0) * progress;
            // Phase is accumulated per sample rather than computed as freq times t, so the glide
            // has no jumps as the frequency changes.
            phase += 2 * Math.PI * freq / SAMPLE_RATE;
            double env = Math.exp(-t / decay) * Math.min(1.0, t / click);
            out[start + i] += Math.sin(phase) * env * amp;
        }
    }

    /**
     * Mixes band-passed white noise with an exponential decay into out from start to the end. The
     * fixed seed makes each burst identical every time, so rebuilt files sound the same as cached
     * ones.
     */
    private static void addNoiseBurst(double[] out, int start, double centerHz, double q, double decayMs, double amp, long seed) {
        Random rnd = new Random(seed);
        Bandpass filter = new Bandpass(q);
        double decay = decayMs / 1000.0 * SAMPLE_RATE;
        int n = out.length - start;
        for (int i = 0; i < n; i++) {
            double noise = rnd.nextDouble() * 2.0 - 1.0;
            double env = Math.exp(-i / decay);
            out[start + i] += filter.process(noise, centerHz) * env * amp;
        }
    }

    /**
     * Normalises the clip so its loudest sample equals gain, then applies a linear fade over the
     * last tail samples. It clips to [-1, 1], scales to 16-bit, writes the WAV and loads it into
     * the pool. Any exception, including a null pool, turns into id 0.
     */
    private int finishSound(File dir, String name, double[] samples, double gain) {
        try {
            // A tiny positive starting peak prevents division by zero on an all-silent buffer.
            double peak = 0.000000001;
            for (double v : samples) peak = Math.max(peak, Math.abs(v));
            // Fade length is one eighth of the clip, capped at 132 samples. Example: ms(38) = 1675
            // samples gives 209, capped to 132; ms(22) = 970 samples gives 121.
            int tail = Math.min(samples.length / 8, 132);
            short[] pcm = new short[samples.length];
            for (int i = 0; i < samples.length; i++) {
                double v = samples[i] / peak * gain;
                if (i >= samples.length - tail) {
                    v *= (double) (samples.length - i) / tail;
                }
                // Scaling by 32000 rather than the full short range leaves a little headroom below
                // 32767.
                pcm[i] = (short) (Math.max(-1.0, Math.min(1.0, v)) * 32000.0);
            }
            File f = new File(dir, name);
            writeWavFile(f, pcm, SAMPLE_RATE);
            return soundPool.load(f.getAbsolutePath(), 1);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Integer division truncates. Example: ms(38) = 1675800 / 1000 = 1675 samples, and ms(1) = 44.
     */
    private static int ms(int value) {
        return value * SAMPLE_RATE / 1000;
    }

    private int buildBlackBerryClassicTapWav(File dir, String name) {
        double[] s = new double[ms(38)];
        addNoiseBurst(s, 0, 3200, 1.6, 2.2, 0.90, 11);
        addResonance(s, 0, 1250, 900, 5.0, 0.55, 0.15);
        // This low resonance starts 44 samples (1 ms) after the burst, so the high noise click is
        // heard before the body of the tap.
        addResonance(s, ms(1), 240, 180, 13.0, 0.85, 0.50);
        return finishSound(dir, name, s, 0.80);
    }

    private int buildBlackBerryOriginalTapWav(File dir, String name) {
        double[] s = new double[ms(26)];
        addResonance(s, 0, 115, 95, 6.5, 1.00, 0.30);
        addResonance(s, 0, 205, 170, 4.5, 0.75, 0.30);
        // A weaker third resonance enters at ms(5) = 220 samples, giving a second low bump after
        // the main pair.
        addResonance(s, ms(5), 170, 130, 5.0, 0.45, 0.30);
        addNoiseBurst(s, 0, 520, 1.1, 2.2, 0.32, 101);
        addNoiseBurst(s, 0, 1500, 1.2, 1.2, 0.10, 103);
        return finishSound(dir, name, s, 0.78);
    }

    private int buildBlackBerryQ10DeepWav(File dir, String name) {
        double[] s = new double[ms(52)];
        addNoiseBurst(s, 0, 700, 1.2, 4.0, 0.45, 23);
        // Its 22 ms decay is long compared with the other taps, and that gives this profile its
        // longer, lower ring.
        addResonance(s, 0, 165, 120, 22.0, 1.00, 0.80);
        addResonance(s, 0, 330, 240, 12.0, 0.35, 0.80);
        return finishSound(dir, name, s, 0.85);
    }

    private int buildGboardRisingPopWav(File dir, String name) {
        double[] s = new double[ms(46)];
        // The pitch falls steeply from 1150 to 480 Hz within the first third of the clip, and a
        // quieter overtone at about double the pitch follows it.
        addResonance(s, 0, 1150, 480, 11.0, 1.00, 0.35);
        addResonance(s, 0, 2300, 960, 5.0, 0.18, 0.30);
        addNoiseBurst(s, 0, 1800, 1.0, 1.5, 0.12, 31);
        return finishSound(dir, name, s, 0.72);
    }

    private int buildMechanicalDoubleClickWav(File dir, String name) {
        double[] s = new double[ms(55)];
        addNoiseBurst(s, 0, 4200, 2.2, 1.6, 0.90, 41);
        addResonance(s, 0, 2600, 2200, 3.0, 0.35, 0.10);
        // The second click begins 396 samples (9 ms) after the first, each with its own noise
        // seed, giving two distinct hits in one clip.
        int secondStart = ms(9);
        addNoiseBurst(s, secondStart, 1700, 1.4, 3.0, 0.95, 42);
        addResonance(s, secondStart, 420, 300, 14.0, 0.90, 0.40);
        return finishSound(dir, name, s, 0.85);
    }

    private int buildIosCrispTickWav(File dir, String name) {
        double[] s = new double[ms(22)];
        // All parts use very short decays and 0.08 ms attacks at high frequencies, so the clip is
        // only ms(22) = 970 samples long.
        addResonance(s, 0, 2800, 2300, 2.6, 1.00, 0.08);
        addResonance(s, 0, 4300, 3600, 1.6, 0.40, 0.08);
        addNoiseBurst(s, 0, 5200, 1.5, 1.0, 0.25, 51);
        return finishSound(dir, name, s, 0.70);
    }

    private int buildSoftBackspaceWav(File dir, String name) {
        double[] s = new double[ms(40)];
        // Built with lower gain and played by playBackspaceClick at reduced volume and rate, so it
        // sits under ordinary taps.
        addNoiseBurst(s, 0, 900, 1.2, 3.0, 0.40, 61);
        addResonance(s, 0, 205, 135, 14.0, 1.00, 0.60);
        return finishSound(dir, name, s, 0.70);
    }

    private int buildSwipeBlackBerryOriginalWav(File dir, String name) {
        int n = ms(122);
        double[] s = new double[n];
        Random rnd = new Random(131);
        Bandpass bp = new Bandpass(0.8);
        for (int i = 0; i < n; i++) {
            // This local ms holds the time of sample i in milliseconds and hides the ms() helper
            // inside the loop.
            double ms = i * 1000.0 / SAMPLE_RATE;
            // The filter centre starts at 4000 Hz and decays toward 1500 Hz with a 28 ms time
            // constant, so the noise darkens as it goes.
            double cut = 1500 + 2500 * Math.exp(-ms / 28.0);
            // Attack rises as a 1.3 power curve over the first 24 ms, after which decay takes over
            // with a 20 ms time constant; the two factors never both vary at once.
            double attack = ms < 24 ? Math.pow(ms / 24.0, 1.3) : 1.0;
            double decay = ms < 24 ? 1.0 : Math.exp(-(ms - 24.0) / 20.0);
            // A small Gaussian bump centred at 104 ms, about 7 ms wide, adds a faint tick near the
            // end of the 122 ms clip.
            double tick = Math.exp(-Math.pow((ms - 104.0) / 7.0, 2.0)) * 0.10;
            s[i] = bp.process(rnd.nextDouble() * 2.0 - 1.0, cut) * (attack * decay + tick);
        }
        addResonance(s, 0, 190, 150, 30.0, 0.25, 4.0);
        return finishSound(dir, name, s, 0.80);
    }

    private int buildSwipeAirFlickWav(File dir, String name) {
        int n = ms(150);
        double[] s = new double[n];
        Random rnd = new Random(71);
        Bandpass bp = new Bandpass(0.9);
        for (int i = 0; i < n; i++) {
            double p = (double) i / n;
            // The band centre sweeps upward from 700 to 4300 Hz, rising faster toward the end
            // because of the 1.4 exponent.
            double cut = 700 + 3600 * Math.pow(p, 1.4);
            // Warping p by 0.65 moves the sine peak early: the envelope is highest where p^0.65 =
            // 0.5, at about p = 0.34.
            double env = Math.pow(Math.sin(Math.PI * Math.pow(p, 0.65)), 1.5);
            s[i] = bp.process(rnd.nextDouble() * 2.0 - 1.0, cut) * env;
        }
        addResonance(s, 0, 900, 1900, 70.0, 0.20, 6.0);
        return finishSound(dir, name, s, 0.85);
    }

    private int buildSwipeVelvetShimmerWav(File dir, String name) {
        int n = ms(170);
        double[] s = new double[n];
        Random rnd = new Random(72);
        Lowpass lp = new Lowpass(1.1);
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double p = (double) i / n;
            double env = Math.pow(Math.sin(Math.PI * p), 2.0);
            // Low-passed noise whose cutoff climbs from 450 to 1950 Hz is mixed with a sine rising
            // from 480 to 860 Hz. Both share a sin² envelope that peaks at the midpoint.
            double soft = lp.process(rnd.nextDouble() * 2.0 - 1.0, 450 + 1500 * p) * env;
            double freq = 480 + 380 * p;
            phase += 2 * Math.PI * freq / SAMPLE_RATE;
            s[i] = soft * 0.9 + Math.sin(phase) * env * 0.35;
        }
        return finishSound(dir, name, s, 0.82);
    }

    private int buildSwipeDoublePulseWav(File dir, String name) {
        double[] s = new double[ms(130)];
        addNoiseBurst(s, 0, 1400, 1.4, 2.5, 0.80, 81);
        addResonance(s, 0, 520, 400, 14.0, 1.00, 0.40);
        int secondStart = ms(62);
        addNoiseBurst(s, secondStart, 2400, 1.6, 2.0, 0.70, 82);
        addResonance(s, secondStart, 820, 660, 16.0, 1.00, 0.40);
        return finishSound(dir, name, s, 0.85);
    }

    private int buildSwipeHarmonicGlideWav(File dir, String name) {
        int n = ms(190);
        double[] s = new double[n];
        double phase1 = 0;
        double phase2 = 0;
        for (int i = 0; i < n; i++) {
            double p = (double) i / n;
            // The pitch rises from 660 to 1560 Hz by p of about 0.56 (1 / 1.8) and then holds
            // there.
            double freq = 660 + 900 * Math.min(1.0, p * 1.8);
            phase1 += 2 * Math.PI * freq / SAMPLE_RATE;
            // The second partial runs at 2.01 times the base rather than exactly double, so the
            // two beat slightly.
            phase2 += 2 * Math.PI * freq * 2.01 / SAMPLE_RATE;
            // A 90-sample linear attack (about 2 ms) avoids a click at the start before the
            // exponential fall.
            double env = Math.exp(-p * 4.2) * Math.min(1.0, i / 90.0);
            s[i] = (Math.sin(phase1) * 0.8 + Math.sin(phase2) * 0.25) * env;
        }
        addNoiseBurst(s, 0, 3000, 1.0, 10.0, 0.10, 91);
        return finishSound(dir, name, s, 0.78);
    }

    private int buildSwipeWarmWhooshWav(File dir, String name) {
        int n = ms(210);
        double[] s = new double[n];
        Random rnd = new Random(92);
        Bandpass bp = new Bandpass(1.3);
        for (int i = 0; i < n; i++) {
            double p = (double) i / n;
            // The band centre rises from 420 Hz to 1920 Hz at the midpoint and falls back,
            // following the same half-sine as the envelope.
            double cut = 420 + 1500 * Math.sin(Math.PI * p);
            double env = Math.pow(Math.sin(Math.PI * p), 1.3);
            s[i] = bp.process(rnd.nextDouble() * 2.0 - 1.0, cut) * env;
        }
        addResonance(s, 0, 300, 420, 120.0, 0.15, 25.0);
        return finishSound(dir, name, s, 0.85);
    }

    private int buildTypewriterTapWav(File dir, String name) {
        double[] s = new double[ms(60)];
        addNoiseBurst(s, 0, 2600, 1.0, 3.0, 0.90, 101);
        addResonance(s, 0, 1750, 1500, 9.0, 0.80, 0.10);
        addResonance(s, 0, 3400, 3000, 6.0, 0.35, 0.10);
        // The low body thump starts 88 samples (2 ms) after the bright strike.
        addResonance(s, ms(2), 150, 110, 16.0, 0.90, 0.40);
        return finishSound(dir, name, s, 0.82);
    }

    private int buildWoodenTapWav(File dir, String name) {
        double[] s = new double[ms(50)];
        addNoiseBurst(s, 0, 1300, 1.4, 2.5, 0.40, 111);
        addResonance(s, 0, 540, 420, 14.0, 1.00, 0.30);
        addResonance(s, 0, 1130, 900, 8.0, 0.30, 0.30);
        return finishSound(dir, name, s, 0.80);
    }

    private int buildWaterDropTapWav(File dir, String name) {
        int n = ms(70);
        double[] s = new double[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double p = (double) i / n;
            // The pitch rises quickly from 520 Hz toward 1520 Hz; by the end 1 - exp(-9) is about
            // 0.9999, so it nearly reaches the top.
            double freq = 520 + 1000 * (1 - Math.exp(-p * 9.0));
            phase += 2 * Math.PI * freq / SAMPLE_RATE;
            double env = Math.exp(-p * 7.0) * Math.min(1.0, i / 30.0);
            s[i] = Math.sin(phase) * env;
        }
        return finishSound(dir, name, s, 0.72);
    }

    private int buildSoftGlassTapWav(File dir, String name) {
        double[] s = new double[ms(70)];
        // Three constant-pitch partials with shorter decays for the higher ones make a ringing
        // tone with no glide.
        addResonance(s, 0, 1760, 1760, 20.0, 1.00, 0.80);
        addResonance(s, 0, 2637, 2637, 12.0, 0.45, 0.80);
        addResonance(s, 0, 3520, 3520, 6.0, 0.15, 0.80);
        return finishSound(dir, name, s, 0.62);
    }

    private int buildSwipeGlassPingWav(File dir, String name) {
        double[] s = new double[ms(260)];
        addResonance(s, 0, 1319, 1319, 70, 0.85, 1.00);
        addResonance(s, 0, 2638, 2638, 35, 0.25, 1.00);
        // A second ping pair starts at ms(55) = 2425 samples and overlaps the first while it is
        // still ringing.
        addResonance(s, ms(55), 1760, 1760, 90, 1.00, 1.00);
        addResonance(s, ms(55), 3520, 3520, 40, 0.25, 1.00);
        return finishSound(dir, name, s, 0.72);
    }

    private int buildSwipePaperSwishWav(File dir, String name) {
        int n = ms(110);
        double[] s = new double[n];
        Random rnd = new Random(121);
        Bandpass bp = new Bandpass(0.7);
        for (int i = 0; i < n; i++) {
            double p = (double) i / n;
            double env = Math.pow(Math.sin(Math.PI * Math.pow(p, 0.8)), 2.0);
            // The band centre rises linearly from 1800 to 6000 Hz, and a low 0.7 damping keeps the
            // noise fairly narrow.
            double cut = 1800 + 4200 * p;
            s[i] = bp.process(rnd.nextDouble() * 2.0 - 1.0, cut) * env;
        }
        return finishSound(dir, name, s, 0.80);
    }

    private int buildSwipeBubbleRiseWav(File dir, String name) {
        int n = ms(150);
        double[] s = new double[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double p = (double) i / n;
            // The base pitch rises from 380 to 1200 Hz. The sine term adds a 25 Hz wobble that
            // completes 22 cycles across the clip.
            double freq = 380 + 820 * Math.pow(p, 0.8) + 25 * Math.sin(44 * Math.PI * p);
            phase += 2 * Math.PI * freq / SAMPLE_RATE;
            double env = Math.exp(-Math.pow(p, 1.5) * 4.5) * Math.min(1.0, i / 120.0);
            s[i] = Math.sin(phase) * env;
        }
        return finishSound(dir, name, s, 0.78);
    }

    private int buildSwipeTripleTickWav(File dir, String name) {
        double[] s = new double[ms(120)];
        // Three ticks start at 0, ms(32) = 1411 and ms(64) = 2822 samples, each higher in pitch
        // than the one before.
        addResonance(s, 0, 1800, 1500, 5.0, 0.90, 0.10);
        addNoiseBurst(s, 0, 3500, 1.4, 1.5, 0.40, 131);
        addResonance(s, ms(32), 2200, 1900, 5.0, 0.95, 0.10);
        addNoiseBurst(s, ms(32), 4000, 1.4, 1.5, 0.40, 132);
        addResonance(s, ms(64), 2800, 2400, 6.0, 1.00, 0.10);
        addNoiseBurst(s, ms(64), 4500, 1.4, 1.5, 0.40, 133);
        return finishSound(dir, name, s, 0.80);
    }

    /**
     * Writes a standard 44-byte RIFF/WAVE header for 16-bit mono PCM, followed by the samples in
     * little-endian order. Example: 1675 samples give 3350 data bytes and a 3394-byte file.
     */
    private void writeWavFile(File f, short[] samples, int sampleRate) throws Exception {
        int dataLength = samples.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLength);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes("US-ASCII"));
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // data.
        b.putInt(36 + dataLength);
        b.put("WAVE".getBytes("US-ASCII"));
        b.put("fmt ".getBytes("US-ASCII"));
        b.putInt(16);
        // Format 1 is uncompressed PCM, and the next field is one channel.
        b.putShort((short) 1);
        b.putShort((short) 1);
        b.putInt(sampleRate);
        // The byte rate and the block align of 2 below both follow from one channel of 2-byte
        // samples.
        b.putInt(sampleRate * 2);
        b.putShort((short) 2);
        b.putShort((short) 16);
        b.put("data".getBytes("US-ASCII"));
        b.putInt(dataLength);
        for (short s : samples) b.putShort(s);
        FileOutputStream out = new FileOutputStream(f);
        // The whole file is built in memory and written in one call; the stream is closed even
        // when the write throws.
        try { out.write(b.array()); } finally { out.close(); }
    }

    public void playKeyClick() {
        if (!prefs.isSoundEnabled()) return;
        long now = SystemClock.uptimeMillis();
        // The timestamp is updated before the volume check, so a muted click still starts the 25
        // ms gap.
        if (now - lastKeyClickUptime < KEY_CLICK_MIN_GAP_MS) return;
        lastKeyClickUptime = now;
        float volume = prefs.getSoundVolume() / 100.0f;
        // Volume is the preference percentage over 100; at 1% or below nothing plays.
        if (volume <= 0.01f) return;
        int profile = prefs.getSoundProfile();
        if (profile == KeyboardPreferences.SOUND_PROFILE_SYSTEM) {
            // The system profile uses the platform key-click effect at 70% of the slider volume
            // and never touches the pool.
            if (audioManager != null) audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, volume * 0.70f);
            return;
        }
        // Clamping keeps any stored profile inside 0..10, so an out-of-range preference can never
        // index past the array.
        profile = Math.max(0, Math.min(tapSoundIds.length - 1, profile));
        int id = tapSoundIds[profile];
        if (soundPool != null && id != 0) soundPool.play(id, volume * 0.85f, volume * 0.85f, 1, 0, 1.0f);
    }

    public void playBackspaceClick() {
        if (!prefs.isSoundEnabled()) return;
        // Backspace runs at 45% of the slider. Example: slider 50 gives 0.225, and the system
        // effect then gets half of that, about 0.11. Unlike key clicks, there is no minimum gap.
        float volume = prefs.getSoundVolume() / 100.0f * 0.45f;
        if (volume <= 0.01f) return;
        if (prefs.getSoundProfile() == KeyboardPreferences.SOUND_PROFILE_SYSTEM) {
            if (audioManager != null) audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, volume * 0.50f);
            return;
        }
        // Playback rate 0.95 plays the sample slightly slower and lower than it was built.
        if (soundPool != null && backspaceSoundId != 0) soundPool.play(backspaceSoundId, volume, volume, 1, 0, 0.95f);
    }

    // Cubic taper on the swipe volume slider.
    private float swipeGain() {
        // Example: 50% gives 0.125 × 0.6 = 0.075, and 100% gives 0.6. Quiet settings therefore
        // drop off steeply.
        float percent = prefs.getSwipeSoundVolume() / 100.0f;
        return (float) (Math.pow(percent, 3.0) * 0.60);
    }

    public void playSwipeUpSound() {
        if (!prefs.isSwipeSoundEnabled()) return;
        int profile = prefs.getSwipeSoundProfile();
        if (profile == KeyboardPreferences.SWIPE_SOUND_SILENT) return;
        float volume = swipeGain();
        // With the cubic taper, sliders at 17% or lower fall under this threshold (0.17³ × 0.6 ≈
        // 0.00295), so they play nothing.
        if (volume <= 0.003f) return;
        profile = Math.max(0, Math.min(swipeSoundIds.length - 1, profile));
        int id = swipeSoundIds[profile];
        if (soundPool != null && id != 0) soundPool.play(id, volume, volume, 1, 0, 1.0f);
    }

    public void playSwipeDeleteSound() {
        if (!prefs.isSwipeSoundEnabled()) return;
        int profile = prefs.getSwipeSoundProfile();
        if (profile == KeyboardPreferences.SWIPE_SOUND_SILENT) return;
        // Reuses the swipe-up clip at 75% of its volume and at playback rate 0.82, so the delete
        // swipe sounds lower and longer from the same sample.
        float volume = swipeGain() * 0.75f;
        if (volume <= 0.003f) return;
        profile = Math.max(0, Math.min(swipeSoundIds.length - 1, profile));
        int id = swipeSoundIds[profile];
        if (soundPool != null && id != 0) soundPool.play(id, volume, volume, 1, 0, 0.82f);
    }

    public void playLanguageSwitchSound() {
        // A language switch shares the swipe-up sound, profile and volume with no separate
        // setting.
        playSwipeUpSound();
    }

    /**
     * In an Arabic locale the full string is returned as is. Otherwise the text between the first
     * '(' and the last ')' is returned, and a fixed English name is used when there is no such
     * pair.
     */
    private static String localized(String arabic) {
        String lang = Locale.getDefault().getLanguage();
        if (lang.startsWith("ar")) return arabic;
        int open = arabic.indexOf('(');
        int close = arabic.lastIndexOf(')');
        if (open >= 0 && close > open) return arabic.substring(open + 1, close);
        return "Classic Deep Thock";
    }

    /**
     * Out-of-range profiles fall through to the default case, whose string has no parenthesised
     * part, so other locales see the fixed fallback name.
     */
    public static String getProfileDisplayName(int profile) {
        return localized(getProfileDisplayNameAr(profile));
    }

    public static String getSwipeProfileDisplayName(int profile) {
        return localized(getSwipeProfileDisplayNameAr(profile));
    }

    private static String getProfileDisplayNameAr(int profile) {
        switch (profile) {
            case 0:  return "طرقة كلاسيكية عميقة (Classic Deep Thock)";
            case 1:  return "طرقة عميقة دافئة (Warm Deep Tap)";
            case 2:  return "فقاعة ماء صاعدة (Water Pop)";
            case 3:  return "كيبورد ميكانيكي مزدوج (Mechanical Click-Clack)";
            case 4:  return "تكة كريستالية حادة (Crisp Tick)";
            case 5:  return "صوت نظام أندرويد (System Default)";
            case 6:  return "آلة كاتبة (Typewriter)";
            case 7:  return "طرقة خشبية دافئة (Wooden Tap)";
            case 8:  return "قطرة ماء (Water Drop)";
            case 9:  return "كريستال ناعم (Soft Glass)";
            case 10: return "الطرقة الأصلية (Original Recorded Tap)";
            default: return "طرقة كلاسيكية عميقة";
        }
    }

    private static String getSwipeProfileDisplayNameAr(int profile) {
        switch (profile) {
            case 0:  return "انطلاقة هوائية خفيفة (Air Flick)";
            case 1:  return "تموج مخملي ناعم (Velvet Shimmer)";
            case 2:  return "نبضة مزدوجة سريعة (Double Pulse)";
            case 3:  return "انزلاق رنان حديث (Harmonic Glide)";
            case 4:  return "موجة دافئة منحنية (Warm Whoosh)";
            case 5:  return "صامت للسحب فقط (Silent Swipe)";
            case 6:  return "رنين زجاجي (Glass Ping)";
            case 7:  return "حفيف ورقة (Paper Swish)";
            case 8:  return "فقاعة صاعدة (Bubble Rise)";
            case 9:  return "ثلاث نقرات سريعة (Triple Tick)";
            case 10: return "الحفيف الأصلي (Original Recorded Swish)";
            default: return "انطلاقة هوائية خفيفة";
        }
    }

    /**
     * Chamberlin state-variable filter that returns the low-pass output. Its low and band state
     * carry between calls, so one instance must be fed one clip's samples in order. The frequency
     * can change on every call, and q multiplies the band term as damping, so larger values give a
     * broader, less resonant response.
     */
    private static class Lowpass {
        private double low = 0;
        private double band = 0;
        private final double q;

        Lowpass(double q) {
            this.q = q;
        }

        double process(double input, double frequency) {
            // The centre is capped at 0.45 of the sample rate (19845 Hz) to keep the coefficient
            // 2·sin(π·fc/fs) in the range where the filter stays stable.
            double f = 2 * Math.sin(Math.PI * Math.min(frequency, SAMPLE_RATE * 0.45) / SAMPLE_RATE);
            low += f * band;
            double high = input - low - q * band;
            band += f * high;
            return low;
        }
    }

    /**
     * The same state-variable filter as Lowpass but returning the band-pass output, so noise fed
     * through it is centred on the given frequency. State persists across calls, so each clip
     * creates its own instance.
     */
    private static class Bandpass {
        private double low = 0;
        private double band = 0;
        private final double q;

        Bandpass(double q) {
            this.q = q;
        }

        double process(double input, double frequency) {
            double f = 2 * Math.sin(Math.PI * Math.min(frequency, SAMPLE_RATE * 0.45) / SAMPLE_RATE);
            low += f * band;
            double high = input - low - q * band;
            band += f * high;
            return band;
        }
    }
}
