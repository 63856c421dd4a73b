// Fixed-point arithmetic with 16 fraction bits, for phones without floating point.
public final class IntMath {
    private static final int SHIFT = 16;

    static int scaled(int value) {
        return value << SHIFT;
    }

    static int ratio(int dividend, int divisor) {
        return (int) (((long) dividend << SHIFT) / divisor);
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int toInt(int value) {
        return value >> SHIFT;
    }
}
