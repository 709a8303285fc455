// Stand-in for the SecuGen FDx SDK Pro for Android (device software, not available here).
package SecuGen.FDxSDKPro;

/**
 * Watches the reader and calls the event on a worker thread once for each finger put on it
 * (see {@link JSGFPLib#presentFinger(byte[], int, int)}). A finger already resting on the reader
 * when {@link #start()} is called is reported as well.
 */
public class SGAutoOnEventNotifier {

    private final SGFingerPresentEvent event;
    private int seenPlacements;
    private Thread worker;

    public SGAutoOnEventNotifier(JSGFPLib lib, SGFingerPresentEvent event) {
        this.event = event;
    }

    public synchronized void start() {
        if (worker != null) {
            return;
        }
        // Placements made before this start are not reported, except a finger still resting.
        synchronized (JSGFPLib.SENSOR) {
            seenPlacements = JSGFPLib.fingerResting ? JSGFPLib.placements - 1 : JSGFPLib.placements;
        }
        worker = new Thread(this::watch, "SGAutoOnEventNotifier");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        synchronized (this) {
            worker = null;
        }
        synchronized (JSGFPLib.SENSOR) {
            JSGFPLib.SENSOR.notifyAll();
        }
    }

    private void watch() {
        Thread self = Thread.currentThread();
        while (true) {
            synchronized (JSGFPLib.SENSOR) {
                while (isRunning(self) && JSGFPLib.placements == seenPlacements) {
                    try {
                        JSGFPLib.SENSOR.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!isRunning(self)) {
                    return;
                }
                seenPlacements = JSGFPLib.placements;
            }
            event.SGFingerPresentCallback();
        }
    }

    private synchronized boolean isRunning(Thread self) {
        return worker == self;
    }
}
