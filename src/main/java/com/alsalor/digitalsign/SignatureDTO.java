package com.alsalor.digitalsign;

/**
 * Peticion al validador: el contenido del pdf
 */
public class SignatureDTO {

    /**
     * Whole pdf file as raw bytes. The reference is kept, not copied.
     */
    private byte[] bytes;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
