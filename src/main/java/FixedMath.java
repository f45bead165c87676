/**
 * Fixed-point trigonometry: 2048 angle units per turn, results scaled by 4096.
 */
final class FixedMath {
    private static final int[] TABLE = new int[2048];

    static {
        for (int i = 0; i < 2048; i++) {
            TABLE[i] = (int) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    /**
     * Returns the COSINE of a despite the name: sin(0) = 4096, sin(512) = 0, sin(1024) = -4096.
     * The road projection needs this: on a flat straight road its depth step sin(0) * sin(0) >> 12
     * must be 4096 and its side step -sin(512) must be 0. Any int is accepted (a & 2047).
     */
    static int sin(int a) {
        return TABLE[a & 2047];
    }
}
