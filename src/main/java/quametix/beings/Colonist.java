/*
 * Runs one colony member of a turn-based grid game, choosing a single action each turn from what
 * it sees on its own cell and the cells next to it. Static tables shared by every instance hold a
 * per-cell map of what was seen, the list of high-growth cells, the registries of living members
 * and a shared mode flag, gv. makeTurn0 records the cell, then tries each option in turn: attack,
 * a pending command, reproduction, answering an enemy call, eating (possibly with energy
 * redistribution), moving to a roomy neighbour, answering a call, and finally heading for a
 * genDest destination. Members cooperate only through these statics, by pushing Calling objects
 * into each other's queues and by writing Command objects into each other's command field. reinit
 * must run before any turn, because it builds the map and stores the game info that init,
 * makeTurn0 and maxInLoc read.
 */
package quametix.beings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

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
import quametix.util.Util;

public class Colonist implements Being {
    
    /**
     * Owner name returned by getOwnerName.
     */
    static final String boss = "Colonist";
    /**
     * Owner object of the first member to be born, set in init and compared by identity with
     * getOwner results to tell own entities from others; reinit resets it to null.
     */
    static Object bossHandle = null;

    /**
     * Used in recalcGV: once the population exceeds 270, the gv mode may switch on even if too few
     * cells have been visited.
     */
    static final int Pop_to_do_monsters = 270;  //when do monsters

    /**
     * Grid size read once when the class loads; it sizes the li map and sets the wrap-around in
     * distance and normal.
     */
    static final int W = Constants.getWidth();
    static final int H = Constants.getHeight();

    /**
     * Compared in maybeAttack with the capacity of the current cell: a cell must hold more than 3
     * before close friends within S_max2help are called.
     */
    static final float S_max2go = 3.0f; //maximal distance to go for food
    /**
     * Radius for recruiting helpers against enemies on an ordinary cell; S_max2help2 is used
     * instead when the cell has growth above 0.8 or a count above 50.
     */
    static final float S_max2help = 7.0f; //maximal distance to go to help
    static final float S_max2help2 = 40.0f; //maximal distance to go to help at a good place
    static final float E_good_growth = 0.4f;  //if better than this, then energy doesnt matter
    /**
     * Serves both as a growth-rate threshold for a cell and as a fraction of M, so with M = 11 an
     * energy of 8.8 counts as full.
     */
    static final float E_very_good_growth = 0.8f;  //if better than this, then go to this place definitely
    /**
     * Fraction of M below which a member is neither recruited for help nor included in energy
     * redistribution.
     */
    static final float minToGive = 0.2f;    //if someone has less - give
    static final int Num_locs = W * H;
    /**
     * With a 100 by 100 grid this is 9600 cells; genDest and recalcGV compare numVisited with it.
     */
    static final int Good_visited_locs = W * H * 96 / 100; //when karta visited enough

    static final List adds3 = Arrays.asList(new Object[]{
                new int[]{3, 0},
                new int[]{2, 2},
                new int[]{-3, 0},
                new int[]{2, -2},
                new int[]{0, -3},
                new int[]{-2, 2},
                new int[]{0, 3},
                new int[]{-2, -2},});
    static final List adds6 = Arrays.asList(new Object[]{
                new int[]{-6, 0},
                new int[]{-5, 2},
                new int[]{-5, -2},
                new int[]{-4, -4},
                new int[]{6, 0},
                new int[]{5, 2},
                new int[]{5, -2},
                new int[]{-4, 4},
                new int[]{0, 6},
                new int[]{-2, 5},
                new int[]{-2, -5},
                new int[]{4, -4},
                new int[]{0, -6},
                new int[]{2, 5},
                new int[]{2, -5},
                new int[]{4, 4},});
    static final List adds9 = Arrays.asList(new Object[]{
                new int[]{-9, 0},
                new int[]{-8, 2},
                new int[]{-8, -2},
                new int[]{-6, -6},
                new int[]{-7, 4},
                new int[]{-7, -4},
                new int[]{9, 0},
                new int[]{8, 2},
                new int[]{8, -2},
                new int[]{-6, 6},
                new int[]{7, 4},
                new int[]{7, -4},
                new int[]{0, 9},
                new int[]{-2, 8},
                new int[]{-2, -8},
                new int[]{6, -6},
                new int[]{-4, 7},
                new int[]{-4, -7},
                new int[]{0, -9},
                new int[]{2, 8},
                new int[]{2, -8},
                new int[]{6, 6},
                new int[]{4, 7},
                new int[]{4, -7},});

    /**
     * First cell seen by any member since reinit.
     */
    static Location firstloc = null;
    /**
     * List used to broadcast food calls and to search for helpers; hmyKind maps entity ids to
     * members so an id on a cell can be recognised as own and reached.
     */
    static List<Colonist> myKind = new Vector<Colonist>(); //all my beings
    static HashMap<Integer, Colonist> hmyKind = new HashMap<Integer, Colonist>(); //all my beings
    /**
     * genDest claims a high-growth cell here, and lastchecked lets another member re-claim it once
     * more than 30 turns have passed.
     */
    static HashMap<Location, Colonist> golddests = new HashMap<Location, Colonist>(); //who go to the gold
    static HashMap<Location, Integer> lastchecked = new HashMap<Location, Integer>(); //when the gold was last chosen as destination
    /**
     * Incremented by LocationInformation.set the first time any member records a cell.
     */
    static int numVisited; //number of visited locations
    static LocationInformation[][] li = new LocationInformation[W][H]; //what we know about the location
    static List<PointInfo> golds = new Vector<PointInfo>(); //locations with good growth
    static List<PointInfo> norms = new Vector<PointInfo>(); //other visited locations
    /**
     * Upper limit on currentCount checked by maybeBorn; currentCount is kept by processEvent.
     */
    static int maxCount = 4000;
    static int currentCount = 0;    //number of my beings
    /**
     * Number of cells ever added to golds; recalcGV and genDest compare it with countMineGold.
     */
    static int foundGold = 0;

    private Colonist child;
    /**
     * Chosen in init; while true the member skips eating and moves on, and it is cleared after
     * that one turn.
     */
    boolean isLeaving;
    /**
     * A guardian eats every turn whatever the crowding on its cell; init can pass the role from a
     * parent to its child.
     */
    boolean isGuardian;
    /**
     * Pending action, set by this member or by another one; a Command whose action is null only
     * reserves the member and is dropped at the end of its next turn.
     */
    Command command = null;
    
    /**
     * Start from M0 and S0; init then replaces them with values from the BeingParams delivered
     * with the birth event.
     */
    private float M = M0;
    private float S = S0;
    private static float M0 = 11.0f;
    private static float S0 = 3.0f;
    private static UserGameInfo gameInfo;
    /**
     * Refreshed on every turn; findCloseFriends and checkForEatCommand use other members' bi to
     * read their energy.
     */
    private BeingInterface bi; //interface for current call 
    PointInfo pi;   //current point info of this being
    Location lc;    //current location of this being
    LocationInformation locInfo;
    float growth_rate;
    private BornContext bc;
    Location destination;
    Location prevDestination;
    Location prevprevDestination;
    List<Location> myPrevLocs = new Vector<Location>();
    List<Calling> callings = new Vector<Calling>();
    /**
     * Buffers for getEntities, read up to the first null; _others serves neighbour cells so the
     * current cell's list in others is not overwritten.
     */
    Integer[] others = new Integer[50];
    Integer[] _others = new Integer[50];
    int othersCount = 0;
    Integer id;

    /**
     * Wraps makeTurn0 so that a turn always returns an action: any Throwable is printed and turned
     * into eating up to M, and turns slower than 30 ms are logged.
     */
    public synchronized Event makeTurn(BeingInterface bi) {
        try {
            long l = System.currentTimeMillis();
            Event ret = makeTurn0(bi);
            if (command != null && command.getAction() == null)
                command = null;
            if (System.currentTimeMillis() - l > 30)
                System.out.println("Colonist !!! VLT " + (System.currentTimeMillis() - l) + "      " + ret + " at " + lc + " turn "
                        + bi.getTurnsCount());
            return ret;
        } catch (Throwable t) {
            t.printStackTrace();
            return new Event(EventKind.ACTION_EAT, M);
        }
    }

    /**
     * Records the current cell, then returns the first action that applies, in a fixed order:
     * attack an enemy on the cell, run a pending command, reproduce, answer an enemy call, eat,
     * move to a neighbour with room, answer any call, or step toward a genDest destination.
     */
    private Event makeTurn0(BeingInterface bi) {
        this.bi = bi;
        Event ev = null;
        pi = bi.getPointInfo(this);
        lc = pi.getLocation();
        growth_rate = pi.getGrowthRate(this);
        pi.getCount(this);

        locInfo = getLocInfo(lc);
        if (firstloc == null) {
            firstloc = lc;
        }
        // Checked before locInfo.set marks the cell, so a high-growth cell joins golds only on its
        // first visit.
        if (!locInfo.isVisited() && pi.getGrowthRate(this) > E_very_good_growth) {
            System.out.println("Colonist: found gold on " + lc);
            foundGold++;
            golds.add(pi);
        }
        locInfo.set(this, pi);
        float e = bi.getEnergy(this);
        others = pi.getEntities(this, others);
        othersCount = 0; 
        // Keeps up to five most recent distinct cells; after visiting A through F it holds B to F.
        // Moves and food calls skip these cells.
        if (!myPrevLocs.contains(lc))
            myPrevLocs.add(lc); //not to go to the same place
        if (myPrevLocs.size() > 5)
            myPrevLocs.remove(0);

        float max2go = S_max2go;
        float Max_In_Loc = maxInLoc(pi); //maximum at this place
        
        int weakest = -1;
        int strongest = -1;
        int current = -1;
        float weakestE = Float.MAX_VALUE;
        float strongestE = -1;
        Integer maxid = Integer.MIN_VALUE;
        
        // current is this member's index in the cell list, and maxid is the highest own id there;
        // with own ids 5, 9 and 12 only member 12 issues calls.
        for (int i = 0; i < others.length && others[i] != null; i++) {
            othersCount++;
            Object owner = bi.getOwner(this, others[i]);
            float mass = bi.getMass(this, others[i]);
            if (bossHandle == owner && mass < weakestE) {
                weakest = i;
                weakestE = mass;
            }
            if (bossHandle == owner && mass >= strongestE) {
                strongest = i;
                strongestE = mass;
            }
            if (others[i].equals(id))
                current = i;
            if (bossHandle == owner && maxid < others[i])
                maxid = others[i];  //my highest id
        }

        // Food calls start only in gv mode and, in a SINGLE game, only from turn 165.
        if (goodVisit() && (gameInfo.kind != GameKind.SINGLE || bi.getTurnsCount() >= 165)) {
            //call friends to come if there is room here
            if (maxid.equals(id) && othersCount < Max_In_Loc && othersCount > 5 &&
                    bi.getTurnsCount() - locInfo.lastCalled > 25) {
                locInfo.lastCalled = bi.getTurnsCount();    //to avoid cycle
                List<Colonist> friends = myKind;
                Calling call = new Calling(Calling.FOOD_HERE, lc, bi.getTurnsCount());
                for (int i = 0; i < friends.size(); i++) {
                    Colonist friend = friends.get(i);
                    // Every member not standing on a cell with growth above 0.8 gets the call.
                    if (friend.pi != null && friend.lc != lc && friend.growth_rate < E_very_good_growth)
                        friend.call(call);
                }
            }            
        }
        
        Integer lastEnemy = null;
        // The first enemy that maybeAttack answers fixes ev; the loop goes on so that lastEnemy
        // ends as the last non-own entity listed.
        for (int i = 0; i < others.length && others[i] != null; i++) {
            if (id != null && others[i].intValue() != id.intValue() && ev == null)
                ev = maybeAttack(bi, e, others[i], maxid.equals(id));
            if (bossHandle != bi.getOwner(this, others[i]))
                lastEnemy = others[i];
        }

        // lastBeen feeds isMineAt, which treats a cell as held for three turns after a visit.
        if (locInfo.lastBeen < bi.getTurnsCount())
            locInfo.lastBeen = bi.getTurnsCount();
        // Storing the enemy lets ENEMY_HERE calls for this cell stay valid in handleCallings;
        // clearing it makes them lapse.
        if (ev != null) {//attack first
            locInfo.enemy = lastEnemy;
            return ev;
        } else {
            locInfo.enemy = null;
        }
        if (command != null && command.getAction() != null)
            return performCommand();
        if ((ev = maybeBorn(e)) != null)
            return ev;

        Calling cl = null;
        boolean checkedCalls = false;

        //first handle calls
        if (e >= 0.25f * M && (othersCount >= Max_In_Loc / 2 || othersCount >= 30))
            if (current >= othersCount / 2) {   //smart locals
                cl = handleCallings();
                checkedCalls = true;
                // Only enemy calls (kind > 0) are answered here. A food call stays in cl for the
                // move phase, because handleCallings already emptied the list.
                if (cl != null && cl.kind > 0) {
                    ev = answerCall(cl);
                    if (ev != null)
                        return ev;
                }
            }
        // In gv mode a low-energy member barely eats, and on a high-growth cell it eats only up to
        // 0.81 M; with M = 11 and e = 7 that is 8.91 - 7 = 1.91.
        float maxEat;
        if (goodVisit())
            if (e <= 0.2f * M)  //there is no sense to eat if low energy
                maxEat = 0.008f * M;
            else if (growth_rate > E_very_good_growth)
                maxEat = 0.81f * M - e;
            else
                maxEat = M;
        else
            maxEat = M;

        //then eat
        if (Max_In_Loc >= 1.0f && (current >= othersCount - Max_In_Loc || othersCount <= Max_In_Loc) && !isLeaving || isGuardian) {
            //high rate: no need to gather gold
            if (goodVisit() && e >= minToGive * M && e < E_very_good_growth * M && othersCount > 5 &&
                    (gameInfo.kind != GameKind.SINGLE || bi.getTurnsCount() > 165)) //help
            {
                ev = checkForEatCommand();
                if (ev != null)
                    return ev;
            }
            return new Event(EventKind.ACTION_EAT, maxEat);
        }
        isLeaving = false;
        if (ev == null) { //first in the line

            // Records every neighbour, then moves to the first one not recently visited whose
            // capacity exceeds the number of entities there, attacking the first non-own entity
            // found there. With capacity 6 and 4 entities the member moves in.
            List<PointInfo> ns = bi.getNeighbourInfo(this);
            for (int i = 0; i < ns.size(); i++) {
                PointInfo n = ns.get(i);
                Location nl = n.getLocation();
                LocationInformation ninfo = getLocInfo(nl);
                if (!ninfo.isVisited() && n.getGrowthRate(this) > E_very_good_growth) {
                    System.out.println("Colonist: found gold0 at " + nl);
                    foundGold++;
                    golds.add(n);
                }
                ninfo.set(this, n);

                float maxinn = maxInLoc(n); //what if we go here?
                if (maxinn > 1.0f && !myPrevLocs.contains(nl)) {
                    Integer[] nlocals = n.getEntities(this, _others);
                    int maxn = 0;
                    while (maxn < nlocals.length && nlocals[maxn] != null)
                        maxn++;
                    if (maxinn > maxn) {
                        for (int k = 0; k < maxn; k++) {
                            if (bossHandle != bi.getOwner(this, nlocals[k]))
                                return new Event(EventKind.ACTION_MOVE_ATTACK, nlocals[k]);
                        }
                        return new Event(EventKind.ACTION_MOVE_TO, nl);
                    }
                }
            }

            // handleCallings empties the queue, so it is called at most once per turn.
            if (!checkedCalls)
                cl = handleCallings();
            // A call is answered only with energy above half of M, or in a SINGLE game after turn
            // 170.
            if (cl != null && (e > 0.5*M || gameInfo.kind == GameKind.SINGLE && bi.getTurnsCount() > 170)) {
                ev = answerCall(cl);
            }

            if (ev == null) {
                genDest();
                Location to = bi.stepToward(this, destination);
                ev = new Event(EventKind.ACTION_MOVE_TO, to);
            }
        }

        if (ev == null)
            throw new NullPointerException();
        return ev;

    }

    /**
     * Sums the masses of own entities on the cell when mine is true, or of all other entities when
     * it is false, using this turn's others list.
     */
    private float getOthersMass(boolean mine) {
        float m = 0;
        for (int i = 0; i < others.length && others[i] != null; i++)
            if ((bossHandle == bi.getOwner(this, others[i])) == mine)
                m += bi.getMass(this, others[i]);
        return m;
    }

    private int getOthersCount(boolean mine) {
        int c = 0;
        for (int i = 0; i < others.length && others[i] != null; i++)
            if ((bossHandle == bi.getOwner(this, others[i])) == mine)
                c++;
        return c;
    }

    /**
     * Returns null for an own entity. For an enemy, the caller (the highest-id member) weighs the
     * forces and recruits friends; without a call the member always attacks.
     */
    private Event maybeAttack(BeingInterface bi, float e, Integer other, boolean makeCall) {
        if (bossHandle != bi.getOwner(this, other)) {

            List<Colonist> friends = new Vector<Colonist>();
            float friendsMass = 0;
            float enemiesMass = 0;
            // lastCalled is set below, so the next turn fails the test and calls from one cell
            // come at most every other turn.
            makeCall = makeCall && bi.getTurnsCount() - locInfo.lastCalled > 1;
            if (makeCall) {
                friendsMass = getOthersMass(true);
                enemiesMass = getOthersMass(false);
                int en = getOthersCount(false);
                // Help is sought when enemies outweigh half the own mass or more than one enemy is
                // present.
                if (0.5f * friendsMass < enemiesMass || en > 1) {
                    locInfo.lastCalled = bi.getTurnsCount();
                    if (growth_rate > E_very_good_growth || pi.getCount(this) > 50)
                        friends = findCloseFriends(S_max2help2);
                    else {
                        float m = maxInLoc(pi);
                        if (m > S_max2go && m > en)
                            friends = findCloseFriends(S_max2help);
                    }
                }
            }
            Calling call = new Calling(Calling.ENEMY_HERE, lc, bi.getTurnsCount());

            // Each recruited friend counts as half of M: own mass 10, enemy 30 and four friends
            // with M = 11 give 10 + 22 = 32, so the member attacks and the calls go out; otherwise
            // matching queued calls are withdrawn and it moves away.
            if (!makeCall || friendsMass + 0.5f * friends.size() * M >= enemiesMass) {
                if (makeCall) {
                    for (int i = 0; i < friends.size(); i++) {
                        friends.get(i).call(call);
                    }
                }
                return new Event(EventKind.ACTION_ATTACK, other);
            } else {
                if (makeCall) {
                    for (int i = 0; i < friends.size(); i++) {
                        friends.get(i).uncall(call);
                    }
                }
                genDest();
                Location to = bi.stepToward(this, destination);
                return new Event(EventKind.ACTION_MOVE_TO, to);
            }
        }
        return null;
    }

    /**
     * Reproduces when energy is above 0.8 M and the population cap is not reached; the BornContext
     * carries this parent to the child's init.
     */
    private Event maybeBorn(float e) {
        if (currentCount < maxCount && e > M * 0.8F) {
            BeingParams bp = getParams();
            bp.parameter = new BornContext(this, lc);
            return new Event(EventKind.ACTION_BORN, bp);
        }
        return null;
    }

    /**
     * Registers the member and runs init on birth, and removes it from the count and registries on
     * death.
     */
    public void processEvent(BeingInterface bi, Event e) {

        switch (e.kind()) {
            case BEING_BORN:
                currentCount++;
                myKind.add(this);
                id = bi.getId(this);
                hmyKind.put(id, this);
                init(bi, id, (BeingParams) e.param());
                break;
            case BEING_DEAD:
                currentCount--;
                myKind.remove(this);
                hmyKind.remove(id);
                break;
            default:
                break;
        }
    }

    public String getName() {
        return "Colonist";
    }

    /**
     * Resets all shared state for a new game and builds a fresh LocationInformation for every
     * cell; it must run before the first turn.
     */
    public void reinit(UserGameInfo info) {
        currentCount = 0;
        foundGold = 0;
        bossHandle = null;
        myKind.clear();
        hmyKind.clear();
        golddests.clear();
        lastchecked.clear();
        for (int i = 0; i < W; i++)
            for (int j = 0; j < H; j++)
                li[i][j] = new LocationInformation(i, j);
        golds.clear();
        firstloc = null;
        inRecalc = false;
        numVisited = 0;
        gv = false;
        gameInfo = info;
        Util.log("game "+info.kind+" maxTurns="+info.maxTurns);
    }

    public BeingParams getParams() {
        return new BeingParams(M, S);
    }

    public String getOwnerName() {
        return boss;
    }

    /**
     * Reads the birth cell, chooses the leaving and guardian roles, derives M and S from the
     * delivered parameters, fixes bossHandle on first use and refreshes gv.
     */
    private void init(BeingInterface bi, Integer id, BeingParams bp) {
        this.id = id;
        this.bi = bi;
        pi = bi.getPointInfo(this);
        lc = pi.getLocation();
        prevDestination = lc;

        others = pi.getEntities(this, others);
        othersCount = 0;
        while (othersCount < others.length && others[othersCount] != null)
            othersCount++;
        boolean gg = pi.getGrowthRate(this) > E_very_good_growth;
        bc = (BornContext) bp.parameter;
        // Before gv mode, a newborn on a crowded (more than 10), held high-growth cell leaves with
        // a 70% chance.
        isLeaving = !goodVisit() && gg && othersCount > 10 && isMineAt(lc) && Util.frnd() < 0.7;
        if (gg) {
            Colonist guardian = null;
            // Stops at the first guardian found, so localsCount reaches the full count only when
            // the cell has none; then more than 4 entities make this newborn the guardian.
            // Otherwise a guardian parent hands the role to the child.
            int localsCount = 0;
            for (int i = 0; i < others.length && others[i] != null; i++) {
                localsCount++;
                Colonist sc = hmyKind.get(others[i]);
                if (sc != null && sc.isGuardian) {
                    guardian = sc;
                    break;
                }
            }
            if (guardian == null && localsCount > 4)
                isGuardian = true;
            else if (bc != null && bc.parent != null && bc.parent.isGuardian) {
                isGuardian = true;
                bc.parent.isGuardian = false;
            }
        }
        // Guardians, and every newborn in gv mode, get 1.2 times the delivered M capped at 100: 11
        // becomes 13.2, then 15.84 in the next generation.
        if (!goodVisit())
            if (isGuardian) {
                M = Math.min(bp.M * 1.2f, 100.0f);
            }else
                M = bp.M;
        else
            M = Math.min(bp.M * 1.2f, 100.0f);

        // S grows the same way, capped at 5, in non-SINGLE games once more than 30% of cells are
        // visited.
        if (gameInfo.kind == GameKind.SINGLE || numVisited <= Num_locs * 3 / 10)
            S = bp.S;
        else
            S = Math.min(bp.S * 1.2f, 5.0f);
        
        if (bossHandle == null) {
            bossHandle = bi.getOwner(this, id);
        }
        recalcGV();
    }

    /**
     * Duplicate calls are kept; handleCallings picks one and clears the rest.
     */
    void call(Calling calling) {
        callings.add(calling);
    }
    
    /**
     * Removes every call equal in kind and location; i-- keeps the element after a removal from
     * being skipped.
     */
    void uncall(Calling calling) {
        try {
            for (int i = 0; i < callings.size(); i++) {
                if (callings.get(i).equals(calling)) {
                    callings.remove(i--);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private List<Colonist> findCloseFriends(double max2go) {
        return findCloseFriends(max2go, Integer.MAX_VALUE);
    }

    /**
     * Collects members with energy above 0.2 of their own M whose distance from this cell is above
     * 0 and below max2go, so members on the same cell, self included, are left out.
     */
    private List<Colonist> findCloseFriends(double max2go, int maxFriends) {
        List<Colonist> ret = new Vector<Colonist>();
        for (int i = 0; i < myKind.size(); i++) {
            Colonist thing = myKind.get(i);
            if (thing.bi != null && thing.lc != null && thing.bi.getEnergy(thing) > minToGive * thing.M) {
                Location otherloc = thing.lc;
                float dist = bi.distance(lc, otherloc);
                if (dist < max2go && dist > 0) {
                    ret.add(thing);
                    if (ret.size() >= maxFriends)
                        break;
                }
            }
        }
        return ret;
    }

    private synchronized List<Colonist> findLocalFriends() {
        List<Colonist> ret = new Vector<Colonist>();
        for (int i = 0; i < others.length && others[i] != null; i++) {
            try {
                Colonist thing = hmyKind.get(others[i]);
                if (thing != null && thing.bi != null && thing.lc != null) {
                    ret.add(thing);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Keeps the current destination until it is reached. After that, once most cells are visited
     * it prefers a high-growth cell that is not held, else a random cell; otherwise it searches
     * rings of radius 3, 6, 9 and 12 for an unvisited, unreserved cell that continues the previous
     * direction, falling back to a random cell.
     */
    private void genDest() {
        if (destination != null && !lc.equals(destination))
            return;
        destination = null;

        if (numVisited > Good_visited_locs) { //in brave places care about gold first
            if (!goodVisit() || countMineGold() < foundGold) { //not all found gold is ours: go for it
                for (int i = 0; i < golds.size(); i++) {
                    Location goldLoc = golds.get(i).getLocation();
                    synchronized (golddests) {
                        // A cell qualifies if it is not held and is unclaimed, or its last claim
                        // is more than 30 turns old.
                        if (!isMineAt(goldLoc) && (!golddests.containsKey(goldLoc) || bi.getTurnsCount() - lastchecked.get(goldLoc) > 30)) {
                            golddests.put(goldLoc, this);
                            lastchecked.put(goldLoc, bi.getTurnsCount());
                            destination = goldLoc;
                            break;
                        }
                    }
                }
            }
            if (destination == null) {
                destination = bi.createLocation(new Object[]{
                    Util.rnd(W),
                    Util.rnd(H)
                });
                addDest(destination);
            }
        }
        // d is the side from the destination before last to this cell. cosDirection gives the
        // cosine of the angle at this cell: previous (0,0), here (3,0) and candidate (6,0) give
        // (9+9-36)/18 = -1, a straight line, which passes the -0.8 test at radius 3 and -0.7
        // beyond.
        float d = 0;
        if (prevprevDestination != null)
            d = distance(prevprevDestination, lc);
        float maxCos = -0.7f;
        if (destination == null)
            for (int rad = 3; rad < 13; rad += 3) {
                List<Location> neighbours = getNeighbours(lc, rad);
                Collections.shuffle(neighbours);
                for (int i = 0; i < neighbours.size(); i++) {
                    Location l = neighbours.get(i);
                    LocationInformation destInfo = getLocInfo(l);
                    if (!destInfo.isVisited() && !destInfo.dest) {
                        if (prevprevDestination == null || cosDirection(d, prevprevDestination, lc, l) < (rad == 3 ? -0.8f : maxCos)) {
                            destination = l;
                            addDest(l);
                            break;
                        }
                    }
                }
                if (destination != null)
                    break;
            }
        if (destination == null) {
            destination = bi.createLocation(new Object[]{
                Util.rnd(W),
                Util.rnd(H)
            });
            addDest(destination);
        }
        // Shifts the destination history so that the next search measures direction from the one
        // before this.
        prevprevDestination = prevDestination;
        prevDestination = destination;
    }

    /**
     * Picks the call of highest kind, the nearer one on ties; an ENEMY_HERE call counts only while
     * its cell still records an enemy. The whole queue is cleared whether or not a call is chosen.
     */
    private synchronized Calling handleCallings() {
        Calling best = null;
        for (int i = 0; i < callings.size(); i++) {
            Calling cl = callings.get(i);
            if ((best == null || best.kind < cl.kind || best.kind == cl.kind && distance(lc, best.where) > distance(lc, cl.where)) &&
                    (cl.kind != Calling.ENEMY_HERE || getLocInfo(cl.where).enemy != null))
                best = cl;
        }
        callings.clear();
        return best;
    }

    /**
     * Passed through BeingParams.parameter so that the child's init can see its parent and take
     * over the guardian role.
     */
    private class BornContext {

        Colonist parent;
        Location loc;

        BornContext(Colonist parent, Location loc) {
            this.parent = parent;
            this.loc = loc;
        }
    }

    /**
     * Equality uses kind and location only, not when, so uncall removes a call issued from the
     * same cell on any turn.
     */
    private class Calling {

        static final int FOOD_HERE = 0;
        static final int ENEMY_HERE = 1;
        static final int ENEMY_NEAR_HERE = 2;
        int kind; // 0: food here, 1: enemy here, 2: help plz
        Location where;
        int when;

        Calling(int kind, Location where, int when) {
            this.kind = kind;
            this.where = where;
            this.when = when;
        }

        public boolean equals(Object othercall) {
            return othercall instanceof Calling
                    && ((Calling) othercall).kind == this.kind
                    && ((Calling) othercall).where.equals(this.where);
        }
    }
    /**
     * Shared mode flag: once recalcGV sets it, it stays true until reinit.
     */
    static private boolean gv = false;
    
    private static boolean inRecalc = false;
    
    /**
     * needGold is 2 in SINGLE games and 3 otherwise. With 5 found and 3 held, 3 ≥ 3 and 3 > 2 turn
     * gv on; with 7 found and 3 held, 3 > 3 fails.
     */
    private void recalcGV() {
        if (inRecalc)
            return;
        inRecalc = true;
        if (gv)
            return;
        int needGold = gameInfo.kind==GameKind.SINGLE?2:3;
        if ((numVisited > Good_visited_locs || currentCount > Pop_to_do_monsters) &&
                foundGold >= needGold) {
            boolean oldgv = gv;
            int mineGold = countMineGold();
            gv = mineGold >= needGold && mineGold > foundGold / 2;
            if (gv && !oldgv)
                System.out.println("GV at " + bi.getTurnsCount() + " found: " + foundGold + " mine: " + mineGold);
        }
        inRecalc = false;
    }

    private static boolean goodVisit() {
        return gv;
    }

    /**
     * Held means no enemy recorded and an own member recorded there within the last two turns.
     */
    private boolean isMineAt(Location loc) {
        return getLocInfo(loc).enemy == null && bi.getTurnsCount() - getLocInfo(loc).lastBeen < 3;
    }

    private int countMineGold() {
        int mineGold = 0;
        for (int i = 0; i < golds.size(); i++) {
            if (isMineAt(golds.get(i).getLocation())) {
                mineGold++;
            }
        }
        return mineGold;
    }

    /**
     * Capacity of a cell. In gv mode a cell with growth above 0.8 takes 300, in a SINGLE game
     * after turn 170 other cells take 0, and otherwise count times 80 (SINGLE) or 20, capped at
     * 200. Before gv it is count times 2 capped at 200, at least 6 on high-growth cells: a count
     * of 2 gives 4, raised to 6.
     */
    private float maxInLoc(PointInfo pi) {
        float gr = pi.getGrowthRate(this);
        float avail = pi.getCount(this);
        if (goodVisit()) {
            if (gr > E_very_good_growth)
                return 300;
            else if (gameInfo.kind == GameKind.SINGLE && bi.getTurnsCount() > 170)
                return 0;
            float k_visit = gameInfo.kind == GameKind.SINGLE ? 80 : 20;
            return Math.min(avail * k_visit, 200);
        } else {
            float k_visit = 2;
            float m = Math.min(avail * k_visit, 200);
            if (gr > E_very_good_growth && m < 6)
                return 6;
            return m;
        }
    }

    /**
     * Food calls to recently visited cells are ignored. If the first step does not land on the
     * target, the call is requeued, since handleCallings cleared the list. On arrival an
     * ENEMY_NEAR_HERE call becomes an eating command, and an ENEMY_HERE call attacks the recorded
     * enemy or the first non-own entity on the target cell.
     */
    private Event answerCall(Calling cl) {
        Location loc1 = cl.where; //where to come
        Location to = bi.stepToward(this, loc1); //first step
        if (cl.kind <= 0 && myPrevLocs.contains(loc1)) return null;
        if (!to.equals(loc1)) { //not there yet
            callings.add(cl); //keep it for the next turn
        } else if (cl.kind == Calling.ENEMY_NEAR_HERE) {
            command = new Command(new Event(EventKind.ACTION_EAT, M), cl, cl.when);
        } else if (cl.kind == Calling.ENEMY_HERE) {
            //attack enemy near here
            LocationInformation linfo = getLocInfo(to);
            if (linfo.enemy != null && bi.getTurnsCount() - linfo.lastBeen < 3) {
                return new Event(EventKind.ACTION_MOVE_ATTACK, linfo.enemy);
            } else {
                List<PointInfo> neighbours = bi.getNeighbourInfo(this);
                for (int i = 0; i < neighbours.size(); i++) {
                    if (neighbours.get(i).getLocation() == to) { // cant compare equals???
                        Integer[] others = neighbours.get(i).getEntities(this, _others);
                        for (int j = 0; j < others.length && others[j] != null; j++)
                            if (!hmyKind.containsKey(others[j]))
                                return new Event(EventKind.ACTION_MOVE_ATTACK, others[j]);
                    }
                }
            }
        }
        return new Event(EventKind.ACTION_MOVE_TO, to);
    }

    /**
     * Returns 8r/3 points on a circle of radius r with angle steps of 0.75π/r; r = 3 gives 8
     * points spaced π/4 apart, a full turn, and every multiple of 3 likewise covers the full
     * circle. Coordinates wrap around the grid.
     */
    public List<Location> getNeighbours(Location loc, float radius) {
        int r = (int) radius;
        List<Location> ret = new Vector<Location>();
        for (int i = 0; i < 8 * r / 3; i++) {
            double alpha = 0.75 * Math.PI / r * i;
            int x = (int) Math.round(loc.getX() + r * Math.cos(alpha));
            int y = (int) Math.round(loc.getY() + r * Math.sin(alpha));
            ret.add(bi.createLocation(new Object[]{
                        Integer.valueOf(normal(x, W)),
                        Integer.valueOf(normal(y, H))
                    }));
        }
        return ret;
    }
    
    /**
     * Wraps one period: x = -1 with max 50 gives 49, and 50 gives 0; it needs x ≥ -max.
     */
    private static int normal(int x, int max) {
        return (x + max) % max;
    }

    /**
     * A command from an ENEMY_NEAR_HERE call repeats its eating action until more than 25 turns
     * have passed since the call. Then it attacks a non-own entity from neighbour entry 6, or
     * moves to the cell one row below, and ends. Any other command runs once.
     */
    Event performCommand() {
        if (command.source != null && command.source.kind == Calling.ENEMY_NEAR_HERE) {
            Location south = bi.createLocation(new Object[]{
                        lc.getX(),
                        normal(lc.getY() + 1, H)
                    });
            PointInfo castle = bi.getNeighbourInfo(this).get(6); //south from
            int timeout = 25;
            if (bi.getTurnsCount() - command.getWhen() > timeout) {
                Integer[] castleLocals = castle.getEntities(this, _others);
                Integer enemy = null;
                for (int i = 0; i < castleLocals.length && castleLocals[i] != null; i++) {
                    if (!hmyKind.containsKey(castleLocals[i]))
                        enemy = castleLocals[i];
                }
                command = null;
                if (enemy != null) {
                    return new Event(EventKind.ACTION_MOVE_ATTACK, enemy);
                } else
                    return new Event(EventKind.ACTION_MOVE_TO, south);
            } else {
                return command.getAction();
            }
        }
        Event ev = command.getAction();
        command = null;
        return ev;
    }

    /**
     * Redistributes energy among members on this cell; a lock per cell keeps two members from
     * planning on the same cell at once.
     */
    @SuppressWarnings("unchecked")
    private Event checkForEatCommand() {
        if (command != null) {
            Command c = command;
            command = null;
            return c.getAction();
        }

        if (gameInfo.kind == GameKind.SINGLE && bi.getTurnsCount() < 170)
            return null;
        // Checked again under the lock, because another member may have given this one a command
        // while it waited.
        synchronized (getLocInfo(lc).sync) {
            if (command != null) {
                Command c = command;
                command = null;
                return c.getAction();
            }
            Event mine = null;
            List<Colonist> inwork = new Vector<Colonist>();
            List<Float> energies = new Vector<Float>();
            // Gathers members with energy in [0.2 M, 0.8 M) and no command, reserving the others
            // with a null-action command; fewer than 5 cancels the plan.
            for (int i = 0; i < others.length && others[i] != null; i++) {
                try {
                    Colonist thing = hmyKind.get(others[i]);
                    if (thing != null) {
                        float en = thing.bi.getEnergy(thing);
                        if (thing.bi != null && thing.lc != null && en >= minToGive * thing.M && en < E_very_good_growth * thing.M && thing.command == null) {
                            inwork.add(thing);
                            energies.add(en);
                            if (thing != this)
                                thing.command = new Command(null, null, bi.getTurnsCount());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (inwork.size() < 5)
                return null;
            Event[] commands = new Event[inwork.size()];
            int i = 0;
            int given = 0;
            // Givers from the front feed receivers from the back, each giving min(e - 0.17 M, 0.81
            // M of receiver - receiver's e). With M = 10 and five at energy 5, member 0 gives 3.1
            // to member 4 and member 1 gives 3.1 to member 3, after which i meets j.
            for (int j = inwork.size() - 1; i < j; i++) {
                float canGive = Math.min(energies.get(i) - 0.17f * inwork.get(i).M, inwork.get(j).M * (E_very_good_growth + 0.01f) - energies.get(j));
                energies.set(j, energies.get(j) + canGive);
                commands[i] = new Event(EventKind.ACTION_GIVE, inwork.get(j).id, canGive);
                if (inwork.get(i) == this)
                    mine = commands[i];
                if (energies.get(j) >= inwork.get(j).M * E_very_good_growth) {
                    j--;
                    given++;
                }
            }
            // Only givers get real commands; this member's own gift is returned directly.
            if (given > 0) {
                for (int ij = 0; ij < i; ij++) {
                    if (inwork.get(ij) != this)
                        inwork.get(ij).command = new Command(commands[ij], null, bi.getTurnsCount());
                }
                return mine;
            }
            return null;
        }
    }

    /**
     * Action to perform, the call it came from, and the turn it was created.
     */
    class Command {

        Event action;
        Calling source;
        int when;

        public Command(Event ev, Calling source, int when) {
            action = ev;
            this.source = source;
            this.when = when;
        }

        public Event getAction() {
            return action;
        }

        public Calling getSource() {
            return source;
        }

        int getWhen() {
            return when;
        }
    }
    /**
     * Offsets of a cell and its eight neighbours; addDest marks this 3 by 3 block as reserved so
     * later searches skip cells next to a chosen destination.
     */
    static final int[][] xyDest = new int[][]{
        new int[]{0, 0},
        new int[]{0, 1},
        new int[]{0, -1},
        new int[]{1, 0},
        new int[]{-1, 0},
        new int[]{1, 1},
        new int[]{1, -1},
        new int[]{-1, 1},
        new int[]{-1, -1}
    };
    private void addDest(Location dest) {
        int x = dest.getX();
        int y = dest.getY();
        for (int i = 0; i < xyDest.length; i++)
            li[normal(x + xyDest[i][0], W)][normal(y + xyDest[i][1], H)].dest = true;
    }

    /**
     * Distance on a wrapping grid: with W = 100, x values 2 and 98 are 4 apart, not 96.
     */
    private static float distance(Location one, Location other) {
        float dx = Math.abs(one.getX() - other.getX());
        dx = Math.min(dx, W - dx);
        float dy = Math.abs(one.getY() - other.getY());
        dy = Math.min(dy, H - dy);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Law of cosines with a = |prev-cur|, b = |cur-next| and c = |prev-next|, giving the cosine of
     * the angle at cur.
     */
    private static float cosDirection(float a, Location prev, Location cur, Location next) {
        float b = distance(cur, next);
        float c = distance(prev, next);
        return (a * a + b * b - c * c) / 2.0f / a / b;
    }

    /**
     * One record per grid cell, rebuilt by reinit and shared by all members.
     */
    class LocationInformation {

        boolean visited;
        boolean dest;
        int occupied;
        int lastBeen = -1;
        /**
         * Starts low so that the first call tests (more than 25 or 1 turns since the last call)
         * pass from turn 0.
         */
        int lastCalled = -1111;
        Integer enemy = null;
        /**
         * Lock object used by checkForEatCommand.
         */
        Object sync = new Object();
        float amount;
        float growth;
        int x, y;

        LocationInformation(int x0, int y0) {
            x = x0;
            y = y0;
        }

        /**
         * Counts a cell in numVisited on its first recording only, then stores its latest count
         * and growth.
         */
        void set(Colonist sc, PointInfo pi) {
            if (!visited) {
                numVisited++;
            }
            visited = true;
            amount = pi.getCount(sc);
            growth = pi.getGrowthRate(sc);
        }

        float getAmount(BeingInterface bi) {
            return amount + growth * (bi.getTurnsCount() - lastBeen);
        }

        boolean isVisited() {
            return visited;
        }

        boolean isMine() {
            return enemy == null && bi.getTurnsCount() - lastBeen < 3;
        }
    }

    /**
     * Coordinates must lie inside the grid, and li must have been filled by reinit.
     */
    static LocationInformation getLocInfo(Location loc) {
        return li[loc.getX()][loc.getY()];
    }
}
