/*
 * Declares an empty, non-instantiable-by-subclass final class holding no members or behavior.
 */
package com.zenterel.keyboard;

public final class KeyboardPreferences$$ExternalSyntheticBackport0 {
}
