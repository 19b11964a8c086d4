// Stand-in for the CrystalRangeSeekbar library (not served by any registry): the value listener.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
