/**
 * Fixed-point trigonometry: 2048 angle units per turn, results scaled by 4096.
 */
final class FixedMath {
    private static final int[] TABLE = new int[2048];

    static {
        for (int i = 0; i < 2048; i++) {
            // The cosine is rounded to the nearest integer; at i = 512 it is almost 0, and the
            // result is exactly 0.
            TABLE[i] = (int) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    /**
     * Returns the cosine of a: cos(0) = 4096, cos(512) = 0, cos(1024) = -4096. Any int is accepted
     * (a & 2047).
     */
    static int cos(int a) {
        // Masking also wraps negative angles: -1 reads TABLE[2047].
        return TABLE[a & 2047];
    }
}
