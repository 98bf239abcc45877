/**
 * Returns an integer sine for any whole-degree angle by folding it into the first-quadrant table.
 * The magnitude is taken mod 360 and mirrored into 0..90, then signed by quadrant and by the
 * input's sign; for example, sine(-200) lands at 200 degrees in the third quadrant and gives
 * -sineTable[20]*(-1) = sineTable[20].
 */
public final class SineTable {
    // sin(0..90 degrees) scaled by 256
    private static final short[] sineTable = new short[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256};

    public static final int sine(int degrees) {
        int sign = degrees < 0 ? -1 : 1;
        degrees = Math.abs(degrees % 360);
        return degrees <= 90 ? sineTable[degrees] * sign : (degrees <= 180 ? sineTable[180 - degrees] * sign : (degrees <= 270 ? -sineTable[degrees - 180] * sign : -sineTable[360 - degrees] * sign));
    }
}
