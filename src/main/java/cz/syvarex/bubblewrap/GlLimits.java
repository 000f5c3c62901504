/*
 * Holds GL limits in one-element int arrays for glGetIntegerv to fill.
 */
package cz.syvarex.bubblewrap;

class GlLimits {

    /* package */ int[] textureSize;
    /* package */ int[] textureUnits;

    /* package */GlLimits() {
        this.textureSize = new int[1];
        this.textureUnits = new int[1];
    }

}
