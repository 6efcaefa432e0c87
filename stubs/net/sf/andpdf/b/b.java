// Stand-in for the Android port of the Sun PDFRenderer (com.sun.pdfview / net.sf.andpdf, not served):
// the PDF bytes (the port's nio ByteBuffer wrapper).
package net.sf.andpdf.b;

public class b {
    private final java.nio.ByteBuffer buffer;

    private b(java.nio.ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /** Wraps an nio buffer. */
    public static b a(java.nio.ByteBuffer buffer) {
        return new b(buffer);
    }

    /** Wraps a byte array. */
    public static b d(byte[] bytes) {
        return new b(java.nio.ByteBuffer.wrap(bytes));
    }

    public byte[] getBytes() {
        java.nio.ByteBuffer copy = buffer.duplicate();
        copy.rewind();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return bytes;
    }
}
