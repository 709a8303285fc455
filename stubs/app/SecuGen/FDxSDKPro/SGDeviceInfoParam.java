// Stand-in for the SecuGen FDx SDK Pro for Android (device software, not available here).
package SecuGen.FDxSDKPro;

/** Filled by {@link JSGFPLib#GetDeviceInfo(SGDeviceInfoParam)}. */
public class SGDeviceInfoParam {
    public int imageWidth;
    public int imageHeight;
    public int imageDPI;
}
