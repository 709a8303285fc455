/*
 * Carries a byte buffer and a count of valid bytes; UsbController reads into data from offset 0 up
 * to length, and its ioctl paths may replace data and set length to 4.
 */
package com.evbefen.driver;

public class UsbDataObject {
    public byte[] data = null;
    public int length = 0;

    public UsbDataObject() {
        this.data = null;
        this.length = 0;
    }

    public UsbDataObject(byte[] b) {
        this.data = b;
        this.length = b.length;
    }

    public UsbDataObject(byte[] b, int length) {
        this.data = b;
        this.length = length;
    }

    /**
     * Grows only: a buffer already at least size long is kept along with its old length, a new
     * array sets length to size, and a failed allocation clears both and returns false.
     */
    public boolean safeAlloc(int size) {
        try {
            if (this.data != null) {
                if (size > this.data.length) {
                    this.data = new byte[size];
                    this.length = size;
                }
            } else {
                this.data = new byte[size];
                this.length = size;
            }
            return this.data != null;
        } catch (Exception e) {
            this.data = null;
            this.length = 0;
            return false;
        }
    }
}
