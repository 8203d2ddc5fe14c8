// Stand-in for the game engine's API: an action a being asks for, or news the engine gives it.
package quametix.bi;

public class Event {

    private final EventKind kind;
    private final Object param, param2;

    public Event(EventKind kind, Object param) {
        this(kind, param, null);
    }

    public Event(EventKind kind, Object param, Object param2) {
        this.kind = kind;
        this.param = param;
        this.param2 = param2;
    }

    public EventKind kind() {
        return kind;
    }

    public Object param() {
        return param;
    }

    public Object param2() {
        return param2;
    }

    public String toString() {
        return kind + "(" + param + (param2 == null ? "" : ", " + param2) + ")";
    }
}
