// Stand-in for the game engine's API: a player's being, which the engine loads and drives.
package quametix.bi;

public interface Being {

    Event makeTurn(BeingInterface bi);

    void processEvent(BeingInterface bi, Event e);

    String getName();

    void reinit(UserGameInfo info);

    BeingParams getParams();

    String getOwnerName();
}
