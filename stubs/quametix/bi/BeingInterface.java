// Stand-in for the game engine's API: what the engine tells a being, handed in on every call.
package quametix.bi;

import java.util.List;

public interface BeingInterface {

    PointInfo getPointInfo(Being me);

    List<PointInfo> getNeighbourInfo(Being me);

    float getEnergy(Being me);

    Object getOwner(Being me, Integer id);

    float getMass(Being me, Integer id);

    Integer getId(Being me);

    int getTurnsCount();

    Location stepToward(Being me, Location to);

    Location createLocation(Object[] xy);

    float distance(Location one, Location other);
}
