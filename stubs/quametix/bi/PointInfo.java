// Stand-in for the game engine's API: one cell of the world as a being sees it.
package quametix.bi;

public interface PointInfo {

    Location getLocation();

    float getGrowthRate(Being me);

    /** The food on the cell. */
    float getCount(Being me);

    /** The ids of the beings here, in buffer when they fit with a null after the last, else in a new array. */
    Integer[] getEntities(Being me, Integer[] buffer);
}
