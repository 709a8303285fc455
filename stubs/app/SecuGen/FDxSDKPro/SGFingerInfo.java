// Stand-in for the SecuGen FDx SDK Pro for Android (device software, not available here).
package SecuGen.FDxSDKPro;

/** Capture details handed to {@link JSGFPLib#CreateTemplate(SGFingerInfo, byte[], byte[])}. */
public class SGFingerInfo {
    /** Image quality 0..100, stored in the template. */
    public int ImageQuality;
}
