package com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v1;

/**
 * 压缩的 ZIP 文件子块幻数（魔法数， mgic）
 */
public final class ZipLong implements Cloneable {

    /** 魔法数 */
    private long value;

    /**
     * 字节数组转魔法数
     *
     * @param bytes 字节数组
     */
    public ZipLong(final byte[] bytes) {
        this(bytes, 0);
    }

    /**
     * 字节数组根据偏移量转魔法数
     *
     * @param bytes  字节数组
     * @param offset 偏移量
     */
    public ZipLong(final byte[] bytes, final int offset) {
        // Reads four bytes little-endian from offset to offset+3. Example: 01 02 03 04 gives
        // 0x04030201. Each byte is masked, so value stays within 0..0xFFFFFFFF.
        value = (bytes[0 + offset] & 0xFF);
        value += (((long) (bytes[1 + offset] & 0xFF)) << 8);
        value += (((long) (bytes[2 + offset] & 0xFF)) << 16);
        value += (((long) (bytes[3 + offset] & 0xFF)) << 24);
    }

    /**
     * 长整型转魔法数
     *
     * @param value 魔法数
     */
    public ZipLong(final long value) {
        this.value = value;
    }

    /**
     * 如果值相同则返回 true 。
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || !(o instanceof ZipLong)) {
            return false;
        }
        // Only the number is compared, so instances built from bytes or from a long are equal when
        // values match.
        return value == ((ZipLong) o).getValue();
    }

    /**
     * 魔法数转字节数组
     *
     * @return 字节数组
     */
    public byte[] getBytes() {
        // Inverse of the byte constructor: writes the low four bytes little-endian, and bits above
        // 32 are dropped.
        final byte[] result = new byte[4];
        // 使用掩码转字节
        result[0] = (byte) ((value & 0xFF));
        result[1] = (byte) ((value & 0xFF00) >> 8);
        result[2] = (byte) ((value & 0xFF0000) >> 16);
        result[3] = (byte) ((value & 0xFF000000l) >> 24);
        return result;
    }

    /**
     * 获取魔法数的值
     *
     * @return 魔法数的值
     */
    public long getValue() {
        return value;
    }

    /**
     * 返回哈希值
     */
    @Override
    public int hashCode() {
        // 强转 8 字节的 long 为 4 字节的 int
        return (int) value;
    }

}
