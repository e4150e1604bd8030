/*
 * Reads big-endian integers of several widths from a byte array, moving a shared cursor forward.
 * position marks the next byte to read and limit marks the end of readable data, and
 * bytesRemaining reports the gap between them. Each read advances position by the number of bytes
 * it consumes.
 */
package unnamed;

public final class ParsableBytes {

    public byte[] data;

    public int position;

    public int limit;

    public ParsableBytes(byte[] data) {

        this.data = data;
        limit = data.length;
    }

    /**
     * The limit may be smaller than data.length, so that only a prefix of the array counts as
     * readable.
     */
    public ParsableBytes(byte[] data, int limit) {

        this.data = data;
        this.limit = limit;
    }

    public int bytesRemaining() {

        return limit - position;
    }

    public long readLong() {

        // Byte 0x01 followed by seven zero bytes gives 1L << 56, and masking each byte with 0xFF
        // stops sign extension from filling the higher bits.
        return ((long) data[position++] & 0xFF) << 56
                | ((long) data[position++] & 0xFF) << 48
                | ((long) data[position++] & 0xFF) << 40
                | ((long) data[position++] & 0xFF) << 32
                | ((long) data[position++] & 0xFF) << 24
                | ((long) data[position++] & 0xFF) << 16
                | ((long) data[position++] & 0xFF) << 8
                | ((long) data[position++] & 0xFF);
    }

    public void setPosition(int position) {
        // Checks.checkArgument is given the condition that position lies in 0 to limit inclusive,
        // and limit itself is a valid end position.
        Checks.checkArgument(position >= 0 && position <= limit);
        this.position = position;
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    public long readNonNegativeLong() {
        // A long whose top bit is set reads as negative, so this rejects every value of 2^63 or
        // more.
        long result = readLong();
        if(result >= 0) {
            return result;
        }
        else{
            throw new IllegalStateException("Top bit not zero: " + result);
        }
    }

    public int getLimit() {
        return limit;
    }

    public long readUnsignedInt() {

        // The long result keeps all 32 bits unsigned, so the bytes FF FF FF FF give 4294967295
        // rather than -1.
        return ((long) data[position++] & 0xFF) << 24
                | ((long) data[position++] & 0xFF) << 16
                | ((long) data[position++] & 0xFF) << 8
                | ((long) data[position++] & 0xFF);
    }

    public void skipBytes(int bytes) {
        // Going through setPosition applies the same range check, so a skip that passes limit or
        // moves below zero fails.
        setPosition(position + bytes);
    }

    public int readInt() {

        // Here the bytes FF FF FF FF give -1, because the top byte lands in the int's sign bit.
        return (data[position++] & 0xFF) << 24
                | (data[position++] & 0xFF) << 16
                | (data[position++] & 0xFF) << 8
                | (data[position++] & 0xFF);
    }

    public int readNonNegativeInt() {
        int result = readInt();
        if(result >= 0) {
            return result;
        }
        else{
            throw new IllegalStateException("Top bit not zero: " + result);
        }
    }
    public int readUnsignedShort() {

        // The result ranges from 0 to 65535, for example the bytes 01 02 give 258.
        return (data[position++] & 0xFF) << 8
                | (data[position++] & 0xFF);
    }
}
