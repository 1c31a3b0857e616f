/*
 * Lets the strobe loop switch the light, check whether it may run, and read the strobe setting.
 */
package cz.galdato.flashlight;

/**
 * What StrobeThread drives: the light it toggles, whether it may go on, and the strobe value.
 */
interface StrobeSupport {

    void turnFlashOn();

    void turnFlashOff();

    boolean isTorchOn();

    /**
     * Positive: off period in ms; negative: SOS; zero: no strobe.
     */
    int getStrobe();
}
