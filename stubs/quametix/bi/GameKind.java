// Stand-in for the game engine's API: a game alone, or against an opponent.
package quametix.bi;

public enum GameKind {
    SINGLE, VERSUS
}
