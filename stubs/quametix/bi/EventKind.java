// Stand-in for the game engine's API: the kinds of events.
package quametix.bi;

public enum EventKind {
    ACTION_EAT, ACTION_MOVE_TO, ACTION_ATTACK, ACTION_MOVE_ATTACK, ACTION_BORN, ACTION_GIVE, BEING_BORN, BEING_DEAD
}
