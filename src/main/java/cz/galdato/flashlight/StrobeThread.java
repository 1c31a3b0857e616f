/*
 * Drives the torch as a self-rescheduling Runnable on a Handler, with the blink timing set by the
 * support object's strobe value. It stops rescheduling when the torch is off or the strobe value
 * is zero.
 */
package cz.galdato.flashlight;

import android.os.Handler;

import java.util.Arrays;
import java.util.List;

class StrobeThread implements Runnable {

    private StrobeSupport strobeSupport;

    private final Handler handler = new Handler();
    private int sos;
    private boolean on = true;
    /**
     * Counter values after which the SOS step waits 600 ms instead of 200 ms.
     */
    private List<Integer> longer = Arrays.asList(7, 9, 11, 0);

    StrobeThread(StrobeSupport strobeSupport) {
        this.strobeSupport = strobeSupport;
    }

    @Override
    public void run() {
        if (strobeSupport.isTorchOn()) {
            if (strobeSupport.getStrobe() > 0) {
                if (on) {
                    strobeSupport.turnFlashOff();
                } else {
                    strobeSupport.turnFlashOn();
                }
                on = !on;
                // After turning off, it waits strobe ms dark, and after turning on, 20 ms lit, so
                // each flash is a short burst.
                handler.postDelayed(this, on ? 20 : strobeSupport.getStrobe());
            } else if (strobeSupport.getStrobe() < 0) {
                if (on) {
                    strobeSupport.turnFlashOff();
                } else {
                    strobeSupport.turnFlashOn();
                }
                sos++;
                if (sos >= 18) {
                    sos = 0;
                }
                on = !on;
                // From a reset with on=true, the sequence is 600 dark, then 200 lit, 200 dark, 200
                // lit, 200 dark, 200 lit, 200 dark, then 600 lit three times, and so on.
                handler.postDelayed(this, (longer.contains(sos)) ? 600 : 200);
            }
        }
    }

    void resetSos() {
        // Chosen so the next step lands the counter on 0 (off) or 1 (on).
        sos = on ? -1 : 0;
    }
}
