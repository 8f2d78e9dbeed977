/*
 * Translates the keyboard's English UI strings into French by exact lookup in a fixed table,
 * falling back to the English text when no entry exists, and also supplies French emoji category
 * names. The table is filled once when the class loads and is never changed afterwards.
 */
package com.zenterel.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * All UI text for the French keyboard.
 * Used for emoji picker, GIF picker, screenshots, and clipboard UI.
 */
final class FrenchUi {

    /** English key → French. */
    private static final Map<String, String> TEXT = new HashMap<>();

    static {
        // Keys must match the English text character for character, including dashes and spacing;
        // any difference makes get return the English original.
        TEXT.put("Screenshot copied — paste it here", "Capture d’écran copiée — collez-la ici");
        TEXT.put("Delete", "Supprimer");
        TEXT.put("Screenshot", "Capture d’écran");
        // The newline is part of the key, and the French text keeps one so the message still
        // splits into two lines.
        TEXT.put("Incognito mode is on\nClipboard is hidden and nothing new is being saved",
                "Le mode navigation privée est activé\nLe presse-papiers est masqué et rien de nouveau n’est enregistré");
        TEXT.put("Nothing copied yet", "Rien n’a encore été copié");
        TEXT.put("Unpin", "Détacher");
        TEXT.put("Pin", "Épingler");
        TEXT.put("Expand", "Développer");
        TEXT.put("Collapse", "Réduire");
        TEXT.put("Powered by KLIPY", "Propulsé par KLIPY");
        TEXT.put("Search KLIPY...", "Rechercher sur KLIPY...");
        TEXT.put("Undo", "Annuler");
        TEXT.put("No recent emojis yet", "Aucun emoji récent pour l’instant");
        // The leading spaces and bullet belong to both key and value, keeping the layout when this
        // hint is appended to other text.
        TEXT.put("  •  Long-press any emoji to delete it", "  •  Appuyez longuement sur un emoji pour le supprimer");
        TEXT.put("  •  Long-press any GIF to delete it", "  •  Appuyez longuement sur un GIF pour le supprimer");
        TEXT.put("Loading...", "Chargement...");
        TEXT.put("Couldn't load: ", "Chargement impossible : ");
        TEXT.put("No results", "Aucun résultat");
        // Same text as the first entry of EMOJI_CATEGORIES; changing one without the other makes
        // them differ.
        TEXT.put("Recently used", "Récemment utilisés");
        TEXT.put("Search results", "Résultats de recherche");
        TEXT.put("Trending now", "Tendances du moment");

        // Error toasts
        TEXT.put("This app doesn't allow sending GIFs here", "Cette application ne permet pas d’envoyer des GIF ici");
        TEXT.put("This app doesn't allow sending screenshots here", "Cette application ne permet pas d’envoyer des captures d’écran ici");
        TEXT.put("Couldn't load GIF", "Impossible de charger le GIF");
        TEXT.put("Microphone permission is needed", "L'autorisation du micro est nécessaire");
        TEXT.put("No internet connection for voice typing", "Pas de connexion Internet pour la saisie vocale");
        TEXT.put("Voice typing failed", "La saisie vocale a échoué");
        TEXT.put("Voice typing isn't available on this device", "La saisie vocale n'est pas disponible sur cet appareil");
        TEXT.put("GIF copied — paste it here", "GIF copié — collez-le ici");
    }

    private FrenchUi() {
    }

    /**
     * For example, get("Undo") returns "Annuler"; an unlisted string comes back as given, and null
     * returns null.
     */
    static String get(String key) {
        String fr = TEXT.get(key);
        return fr != null ? fr : key;
    }

    /** The French names for the emoji categories. */
    static final String[] EMOJI_CATEGORIES = {
            "Récemment utilisés", "Visages et émotions", "Personnes et corps",
            "Nature, événements et islam", "Animaux", "Nourriture et boissons",
            "Voyages et lieux", "Symboles et drapeaux",
    };
}
