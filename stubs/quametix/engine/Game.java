// Stand-in for the game's engine, the host of a being class: it loads the class by name and runs a
// whole game with it on a wrapping world of cells that grow food, carrying out the beings' actions.
package quametix.engine;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import quametix.bi.Being;
import quametix.bi.BeingInterface;
import quametix.bi.BeingParams;
import quametix.bi.Constants;
import quametix.bi.Event;
import quametix.bi.EventKind;
import quametix.bi.GameKind;
import quametix.bi.Location;
import quametix.bi.PointInfo;
import quametix.bi.UserGameInfo;

public class Game implements BeingInterface {

    static final int W = Constants.getWidth();
    static final int H = Constants.getHeight();
    static final int Opponents = 30;

    /** A cell: its food grows by its growth rate every turn, up to 10. */
    class Cell implements PointInfo {

        final Location loc;
        final float growth;
        float food;
        final List<Integer> ids = new ArrayList<Integer>(); // beings here, in order of arrival

        Cell(int x, int y, float growth) {
            loc = new Location(x, y);
            this.growth = growth;
            food = 10 * growth;
        }

        public Location getLocation() {
            return loc;
        }

        public float getGrowthRate(Being me) {
            return growth;
        }

        public float getCount(Being me) {
            return food;
        }

        public Integer[] getEntities(Being me, Integer[] buffer) {
            return ids.toArray(buffer); // a null follows the last id when the buffer has room
        }
    }

    /** A being in the world. The passive opponents have no Being object. */
    class Creature {

        Integer id;
        Object owner;
        Being being;
        float M, S, energy;
        Cell cell;
    }

    private final Cell[][] cells = new Cell[W][H];
    private final TreeMap<Integer, Creature> creatures = new TreeMap<Integer, Creature>();
    private final Map<Being, Creature> byBeing = new IdentityHashMap<Being, Creature>();
    private final Map<EventKind, Integer> counts = new EnumMap<EventKind, Integer>(EventKind.class);
    private final Object player = new Object();
    private final Object opponent = new Object();
    private final Random random = new Random(7);
    private final Being first;
    private final int maxTurns;
    private int turn;
    private int nextId = 1;

    public Game(Class<?> beingClass, GameKind kind, int maxTurns) throws ReflectiveOperationException {
        this.maxTurns = maxTurns;
        for (int x = 0; x < W; x++)
            for (int y = 0; y < H; y++)
                cells[x][y] = new Cell(x, y, random.nextInt(100) == 0 ? 0.8f + 0.2f * random.nextFloat() : 0.3f * random.nextFloat());
        first = (Being) beingClass.getDeclaredConstructor().newInstance();
        first.reinit(new UserGameInfo(kind, maxTurns));
        BeingParams bp = first.getParams();
        Creature c = add(first, player, bp.M, bp.S, bp.M / 2, cells[W / 2][H / 2]);
        if (kind != GameKind.SINGLE)
            for (int i = 0; i < Opponents; i++)
                add(null, opponent, 20, 0, 20, cells[random.nextInt(W)][random.nextInt(H)]);
        born(c, bp);
    }

    private Creature add(Being being, Object owner, float M, float S, float energy, Cell cell) {
        Creature c = new Creature();
        c.id = nextId++;
        c.being = being;
        c.owner = owner;
        c.M = M;
        c.S = S;
        c.energy = energy;
        c.cell = cell;
        cell.ids.add(c.id);
        creatures.put(c.id, c);
        if (being != null)
            byBeing.put(being, c);
        return c;
    }

    private void born(Creature c, BeingParams bp) {
        counted(EventKind.BEING_BORN);
        c.being.processEvent(this, new Event(EventKind.BEING_BORN, bp));
    }

    private void die(Creature c) {
        creatures.remove(c.id);
        c.cell.ids.remove(c.id);
        if (c.being != null) {
            byBeing.remove(c.being);
            counted(EventKind.BEING_DEAD);
            c.being.processEvent(this, new Event(EventKind.BEING_DEAD, c.id));
        }
    }

    private void counted(EventKind kind) {
        counts.merge(kind, 1, Integer::sum);
    }

    /** How many events of this kind the game has counted so far. */
    public int count(EventKind kind) {
        return counts.getOrDefault(kind, 0);
    }

    public int playerBeings() {
        return owned(player);
    }

    public int opponentsLeft() {
        return owned(opponent);
    }

    private int owned(Object owner) {
        int n = 0;
        for (Creature c : creatures.values())
            if (c.owner == owner)
                n++;
        return n;
    }

    /** One turn: the cells grow, then every living being with a Being object acts, in id order. */
    public void turn() throws ReflectiveOperationException {
        turn++;
        for (int x = 0; x < W; x++)
            for (int y = 0; y < H; y++)
                cells[x][y].food = Math.min(cells[x][y].food + cells[x][y].growth, 10);
        for (Creature c : new ArrayList<Creature>(creatures.values())) {
            if (c.being == null || creatures.get(c.id) != c)
                continue;
            Event ev = c.being.makeTurn(this);
            counted(ev.kind());
            carryOut(c, ev);
            c.energy -= 0.01f * c.M;
            if (c.energy <= 0)
                die(c);
        }
    }

    private void carryOut(Creature c, Event ev) throws ReflectiveOperationException {
        Creature target = ev.param() instanceof Integer ? creatures.get(ev.param()) : null;
        switch (ev.kind()) {
            case ACTION_EAT:
                float eat = Math.max(0, Math.min(Math.min(((Number) ev.param()).floatValue(), c.cell.food), c.M - c.energy));
                c.cell.food -= eat;
                c.energy += eat;
                break;
            case ACTION_MOVE_TO:
                moveTo(c, (Location) ev.param());
                break;
            case ACTION_ATTACK:
                if (target != null && target.cell == c.cell)
                    attack(c, target);
                break;
            case ACTION_MOVE_ATTACK:
                if (target != null && moveTo(c, target.cell.loc))
                    attack(c, target);
                break;
            case ACTION_BORN:
                BeingParams bp = (BeingParams) ev.param();
                Being being = c.being.getClass().getDeclaredConstructor().newInstance();
                Creature child = add(being, c.owner, bp.M, bp.S, c.energy / 2, c.cell);
                c.energy -= child.energy;
                born(child, bp);
                break;
            case ACTION_GIVE:
                if (target != null && target.cell == c.cell) {
                    float given = Math.min(((Number) ev.param2()).floatValue(), c.energy);
                    c.energy -= given;
                    target.energy += given;
                }
                break;
            default:
                break;
        }
    }

    /** Moves within the being's speed, at 1% of its mass per cell of distance. */
    private boolean moveTo(Creature c, Location to) {
        float d = distance(c.cell.loc, to);
        if (d > c.S)
            return false;
        c.cell.ids.remove(c.id);
        c.cell = cell(to.getX(), to.getY());
        c.cell.ids.add(c.id);
        c.energy -= 0.01f * c.M * d;
        return true;
    }

    private void attack(Creature c, Creature target) {
        target.energy -= c.M;
        if (target.energy <= 0)
            die(target);
    }

    private Cell cell(int x, int y) {
        return cells[Math.floorMod(x, W)][Math.floorMod(y, H)];
    }

    /** The signed difference d the shorter way around a side of length n. */
    private static int shorter(int d, int n) {
        d = Math.floorMod(d, n);
        return d > n / 2 ? d - n : d;
    }

    public PointInfo getPointInfo(Being me) {
        return byBeing.get(me).cell;
    }

    /** The eight cells around, row by row from (x-1, y-1) to (x+1, y+1). */
    public List<PointInfo> getNeighbourInfo(Being me) {
        Location l = byBeing.get(me).cell.loc;
        List<PointInfo> ret = new ArrayList<PointInfo>();
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                if (dx != 0 || dy != 0)
                    ret.add(cell(l.getX() + dx, l.getY() + dy));
        return ret;
    }

    public float getEnergy(Being me) {
        return byBeing.get(me).energy;
    }

    public Object getOwner(Being me, Integer id) {
        return creatures.get(id).owner;
    }

    public float getMass(Being me, Integer id) {
        return creatures.get(id).M;
    }

    public Integer getId(Being me) {
        return byBeing.get(me).id;
    }

    public int getTurnsCount() {
        return turn;
    }

    /** The cell at most the being's speed away toward to, the shorter way around. */
    public Location stepToward(Being me, Location to) {
        Creature c = byBeing.get(me);
        Location from = c.cell.loc;
        float d = distance(from, to);
        if (d <= c.S)
            return cell(to.getX(), to.getY()).loc;
        int dx = shorter(to.getX() - from.getX(), W);
        int dy = shorter(to.getY() - from.getY(), H);
        return cell(from.getX() + (int) (dx * c.S / d), from.getY() + (int) (dy * c.S / d)).loc;
    }

    public Location createLocation(Object[] xy) {
        return cells[((Number) xy[0]).intValue()][((Number) xy[1]).intValue()].loc;
    }

    public float distance(Location one, Location other) {
        int dx = shorter(other.getX() - one.getX(), W);
        int dy = shorter(other.getY() - one.getY(), H);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public void run() throws ReflectiveOperationException {
        while (turn < maxTurns) {
            turn();
            if (turn % 100 == 0 || turn == maxTurns)
                System.out.println("turn " + turn + ": " + first.getName() + " has " + playerBeings() + " beings, "
                        + opponentsLeft() + " opponents left, events " + counts);
        }
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        try {
            if (args.length != 3)
                throw new IllegalArgumentException();
            new Game(Class.forName(args[0]), GameKind.valueOf(args[1]), Integer.parseInt(args[2])).run();
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            System.err.println("usage: java quametix.engine.Game <being class> SINGLE|VERSUS <turns>");
            System.exit(2);
        }
    }
}
