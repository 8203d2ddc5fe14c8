// Stand-in for the game engine's API: what a player learns of a game at its start.
package quametix.bi;

public class UserGameInfo {

    public GameKind kind;
    public int maxTurns;

    public UserGameInfo(GameKind kind, int maxTurns) {
        this.kind = kind;
        this.maxTurns = maxTurns;
    }
}
