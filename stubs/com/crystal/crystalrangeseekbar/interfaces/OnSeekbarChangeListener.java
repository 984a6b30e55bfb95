/*
 * Replacement for the crystal range seek bar library (not served by any reachable registry):
 * only the members SmartControlCenter calls. Hears the seek bar's value on each change.
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
