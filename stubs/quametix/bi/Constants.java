// Stand-in for the game engine's API: the size of the world.
package quametix.bi;

public class Constants {

    public static int getWidth() {
        return 100;
    }

    public static int getHeight() {
        return 120;
    }
}
