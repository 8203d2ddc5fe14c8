// Stand-in for the game engine's utilities: logging and random numbers.
package quametix.util;

import java.util.Random;

public class Util {

    private static final Random random = new Random();

    public static void log(String s) {
        System.out.println(s);
    }

    /** An int in [0, n). */
    public static int rnd(int n) {
        return random.nextInt(n);
    }

    /** A float in [0, 1). */
    public static float frnd() {
        return random.nextFloat();
    }
}
