package com.adobe.devtech.codesign.metadata;

/**
 * Represents an individual macho binary entry
 * within a universal binary file
 */
public class IOSBinaryEntry {
    /** The cpu type of the entry */
    private final int cpuType;

    /** The cpu subtype of the entry */
    private final int cpuSubtype;

    /** The offset in the file of the entry */
    private final int offset;

    /** The size of the entry */
    private final int size;

    /** The byte alignment of the entry */
    private final int alignment;

    /**
     * Creates a new IOSBinaryEntry with the provided values
     * @param cpuType the cpu type of the entry
     * @param cpuSubtype the cpu subtype of the entry
     * @param offset the offset in the file of the entry
     * @param size the size of the entry
     * @param alignment the byte alignment of the entry
     */
    public IOSBinaryEntry(int cpuType, int cpuSubtype, int offset, int size, int alignment) {
        this.cpuType = cpuType;
        this.cpuSubtype = cpuSubtype;
        this.offset = offset;
        this.size = size;
        this.alignment = alignment;
    }

    /**
     * Gets the cpu type of the entry
     * @return the cpu type
     */
    public int getCpuType() {
        return cpuType;
    }

    /**
     * Gets the cpu subtype of the entry
     * @return the cpu subtype
     */
    public int getCpuSubtype() {
        return cpuSubtype;
    }

    /**
     * Gets the offset of the entry in the file
     * @return the offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Get the size of the entry
     * @return the size
     */
    public int getSize() {
        return size;
    }

    /**
     * Gets the byte alignment of the entry
     * @return the byte alignment
     */
    public int getAlignment() {
        return alignment;
    }

    @Override
    public String toString() {
        return "IOSBinaryEntry{" +
                "cpuType=" + cpuType +
                ", cpuSubtype=" + cpuSubtype +
                ", offset=" + offset +
                ", size=" + size + 
                ", alignment=" + alignment +
                '}';
    }
}
