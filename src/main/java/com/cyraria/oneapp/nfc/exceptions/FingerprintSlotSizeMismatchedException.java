/*
 * Checked exception for a file whose size on the card differs from the expected size. It holds the
 * file ID, the expected size and the actual size, and prints all three through toString.
 */
package com.cyraria.oneapp.nfc.exceptions;

public class FingerprintSlotSizeMismatchedException extends Exception {

    private int fileId;
    private int expectedSize;
    /**
     * Held as a long while the expected size is an int, so a size read from the card above
     * Integer.MAX_VALUE is kept intact.
     */
    private long sizeOnCard;

    @Override
    public String toString() {

        // For file 5 expected at 1024 but found at 512 this prints ...Slot[5] Size[512]
        // Expected[1024]; any message is left out.
        return "--EXCEPTION : FingerprintSlotSizeMismatchedException-> Slot[" + fileId + "] Size[" + sizeOnCard + "] Expected[" + expectedSize + "]";

    }


    /**
     * The argument order is expectedSize, sizeOnCard, fileId, while toString shows the file first.
     */
    public FingerprintSlotSizeMismatchedException(int expectedSize, long sizeOnCard, int fileId) {
        this.expectedSize = expectedSize;
        this.sizeOnCard = sizeOnCard;
        this.fileId = fileId;
    }

    public FingerprintSlotSizeMismatchedException(String message, int expectedSize, long sizeOnCard, int fileId) {
        super(message);
        this.expectedSize = expectedSize;
        this.sizeOnCard = sizeOnCard;
        this.fileId = fileId;
    }

    public FingerprintSlotSizeMismatchedException(String message, Throwable cause, int expectedSize, long sizeOnCard, int fileId) {
        super(message, cause);
        this.expectedSize = expectedSize;
        this.sizeOnCard = sizeOnCard;
        this.fileId = fileId;
    }

    public FingerprintSlotSizeMismatchedException(Throwable cause, int expectedSize, long sizeOnCard, int fileId) {
        super(cause);
        this.expectedSize = expectedSize;
        this.sizeOnCard = sizeOnCard;
        this.fileId = fileId;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getExpectedSize() {
        return expectedSize;
    }

    public void setExpectedSize(int expectedSize) {
        this.expectedSize = expectedSize;
    }

    public long getSizeOnCard() {
        return sizeOnCard;
    }

    public void setSizeOnCard(long sizeOnCard) {
        this.sizeOnCard = sizeOnCard;
    }

}
