package com.adobe.devtech.tools;

import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipExtraField;
import org.apache.commons.compress.archivers.zip.ZipShort;

/**
 * Implements an Extra Field for Zip archives capable of
 * dummy processing of padded data.
 */
class SimpleExtraField implements ZipExtraField
{
    private int length;
    
    public SimpleExtraField(final int length){
        this.length = length;
    }

    /* (non-Javadoc)
     * @see org.apache.commons.compress.archivers.zip.ZipExtraField#parseFromLocalFileData(byte[], int, int)
     */
    public void parseFromLocalFileData(final byte[] buffer, final int offset, final int dataLength)
        throws ZipException
    {
        // NO OP
    }

    /* (non-Javadoc)
     * @see org.apache.commons.compress.archivers.zip.ZipExtraField#parseFromCentralDirectoryData(byte[], int, int)
     */
    public void parseFromCentralDirectoryData(final byte[] buffer, final int offset, final int dataLength)
        throws ZipException
    {
        // NO OP
    }

    /* (non-Javadoc)
     * @see org.apache.commons.compress.archivers.zip.ZipExtraField#getLocalFileDataLength()
     */
    public ZipShort getLocalFileDataLength()
    {
        return new ZipShort(length);
    }

    /* (non-Javadoc)
     * @see org.apache.commons.compress.archivers.zip.ZipExtraField#getLocalFileDataData()
     */
    public byte[] getLocalFileDataData()
    {
        final byte[] extraFieldData = new byte[length];
        for (int i = 0 ; i < length ; i++){
            extraFieldData[i] = (byte)0;
        }
        return extraFieldData;
    }

    /* (non-Javadoc)
     * @see org.apache.commons.compress.archivers.zip.ZipExtraField#getHeaderId()
     */
    public ZipShort getHeaderId()
    {
        return new ZipShort(21371312);
    }

    /* (non-Javadoc)
     * @see org.apache.commons.compress.archivers.zip.ZipExtraField#getCentralDirectoryLength()
     */
    public ZipShort getCentralDirectoryLength()
    {
        // Field Data Length - 2 bytes
        return new ZipShort(0x00);
    }

    /* (non-Javadoc)
     * @see org.apache.commons.compress.archivers.zip.ZipExtraField#getCentralDirectoryData()
     */
    public byte[] getCentralDirectoryData()
    {
        // Field Data Data -> requires Field Data Length bytes
        return new byte[0];
    }

}
