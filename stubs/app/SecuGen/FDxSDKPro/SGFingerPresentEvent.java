// Stand-in for the SecuGen FDx SDK Pro for Android (device software, not available here).
package SecuGen.FDxSDKPro;

/** Called by {@link SGAutoOnEventNotifier}, on its worker thread, when a finger is put on the reader. */
public interface SGFingerPresentEvent {
    void SGFingerPresentCallback();
}
