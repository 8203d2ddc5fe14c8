/*
 * Runs Colonist inside the quametix Game host and checks how it breeds, eats, handles crowding,
 * explores, guards gold, attacks and helps. Each test builds a Game through start, whose
 * constructor calls reinit and delivers the first being's birth. A test then either plays whole
 * games with play, or steps turns one at a time and calls makeTurn directly, which shows a single
 * decision without the host carrying it out. Colonist keeps its bookkeeping in static fields that
 * outlive a game, so tests read them right after a run, and a test that changes one must put it
 * back.
 */
package quametix.beings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import quametix.bi.BeingParams;
import quametix.bi.Event;
import quametix.bi.EventKind;
import quametix.bi.GameKind;
import quametix.bi.Location;
import quametix.bi.PointInfo;
import quametix.engine.Game;

/**
 * Colonist's jobs, each in a game on the host stand-in, started as the README's start command starts it.
 * Colonist shuffles with an unseeded Random, so only what holds in every run is asserted.
 */
public class ColonistTest {

    /**
     * Loads Colonist by name, as the host's command line does; a 0-turn game is therefore a fresh
     * game with one being and no turn played.
     */
    static Game start(GameKind kind, int turns) throws Exception {
        return new Game(Class.forName("quametix.beings.Colonist"), kind, turns);
    }

    /**
     * Plays all the given turns before returning, so the counts, the log and Colonist's static
     * fields show the end of the game.
     */
    static Game play(GameKind kind, int turns) throws Exception {
        Game game = start(kind, turns);
        game.run();
        return game;
    }

    /**
     * JUnit makes a new instance for each test, so this holds the stream that was current when
     * that test began, which restoreOut puts back.
     */
    private final PrintStream out = System.out;

    /** What is printed from now on, until the test ends. */
    ByteArrayOutputStream printed() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush puts each println into the buffer at once, so toString sees everything printed
        // so far.
        System.setOut(new PrintStream(bytes, true));
        return bytes;
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    @Test
    public void joinsEachGameFromACleanState() throws Exception {
        // An 80-turn game first leaves Colonist's static state dirty (gold found, cells visited,
        // GV reached), so the checks below show that reinit clears it.
        play(GameKind.SINGLE, 80);
        ByteArrayOutputStream log = printed();
        // With zero turns only the constructor ran, so there must be exactly one being, nothing
        // visited and no gold found yet.
        Game game = start(GameKind.VERSUS, 0);
        assertTrue(log.toString().contains("game VERSUS maxTurns=0"));
        assertEquals(1, Colonist.currentCount);
        assertEquals(1, Colonist.myKind.size());
        assertEquals(0, Colonist.numVisited);
        assertEquals(0, Colonist.foundGold);
        assertTrue(Colonist.golds.isEmpty());
        Colonist first = Colonist.myKind.get(0);
        // Compared by identity: Colonist must have kept the very owner object the host gives its
        // beings.
        assertSame(game.getOwner(first, first.id), Colonist.bossHandle);
        assertEquals("Colonist", first.getName());
        assertEquals("Colonist", first.getOwnerName());
        // the first game reached GV, which would grow the mass of the second game's first being
        assertEquals(11f, first.getParams().M, 0);
        assertEquals(3f, first.getParams().S, 0);
    }

    @Test
    public void registersBirthsAndDeaths() throws Exception {
        // After 120 turns some beings have died, so the bookkeeping must drop the dead as well as
        // add the born.
        Game game = play(GameKind.SINGLE, 120);
        assertTrue(game.count(EventKind.BEING_DEAD) > 0);
        assertEquals(game.playerBeings(), Colonist.currentCount);
        assertEquals(game.playerBeings(), Colonist.myKind.size());
        assertEquals(game.playerBeings(), Colonist.hmyKind.size());
        boolean grown = false;
        for (Colonist b : Colonist.myKind) {
            // hmyKind, keyed by the host's id, must map to the very object myKind holds.
            assertSame(b, Colonist.hmyKind.get(game.getId(b)));
            // mass is the parent's, grown 20% for those born after GV and for guardians
            float parents = game.getMass(b, b.id), grownMass = Math.min(parents * 1.2f, 100f);
            assertTrue(b.getParams().M == parents || b.getParams().M == grownMass);
            grown |= b.getParams().M == grownMass;
        }
        // At least one being must have grown within the 120 turns.
        assertTrue(grown);
    }

    @Test
    public void guardsACrowdedGoldCell() throws Exception {
        Game game = play(GameKind.SINGLE, 60);
        Set<PointInfo> guarded = new HashSet<PointInfo>();
        for (Colonist b : Colonist.myKind)
            if (b.isGuardian) {
                PointInfo cell = game.getPointInfo(b);
                assertTrue(cell.getGrowthRate(b) > Colonist.E_very_good_growth);
                // add returns false for a cell already in the set, so two guardians on one cell
                // fail here.
                assertTrue("one guardian a cell", guarded.add(cell));
            }
        // Without a guardian the loop above would check nothing.
        assertFalse(guarded.isEmpty());
    }

    @Test
    public void eatsWhereItStands() throws Exception {
        Game game = start(GameKind.SINGLE, 1);
        Colonist b = Colonist.myKind.get(0);
        PointInfo cell = game.getPointInfo(b);
        // The host grows each cell before the beings act, so the being finds the food plus one
        // turn's growth.
        float food = cell.getCount(b) + cell.getGrowthRate(b), energy = game.getEnergy(b);
        game.run();
        assertEquals(1, game.count(EventKind.ACTION_EAT));
        assertSame(cell, game.getPointInfo(b));
        // Eating is bounded by the food and by the room left below the mass of 11. The first being
        // starts at half its mass, 5.5, so a cell holding 2.0 with growth 0.2 offers 2.2, all of
        // it is eaten, and energy ends at 5.5 + 2.2 - 0.11 = 7.59.
        float eaten = Math.min(food, 11 - energy);
        assertTrue(eaten > 0);
        assertEquals(food - eaten, cell.getCount(b), 1e-4);
        // 0.11 is the host's per-turn cost, 1% of the mass 11.
        assertEquals(energy + eaten - 0.11f, game.getEnergy(b), 1e-4);
    }

    @Test
    public void breedsAboveEightyPercentOfItsMass() throws Exception {
        Game game = start(GameKind.SINGLE, 50);
        Colonist parent = Colonist.myKind.get(0);
        // 80% of 11 is 8.8, and until energy exceeds it no birth may happen. The 50-turn bound
        // ends the loop if it never does, and the kind check below then fails.
        while (game.getEnergy(parent) <= 0.8f * 11 && game.getTurnsCount() < 50) {
            game.turn();
            assertEquals(0, game.count(EventKind.ACTION_BORN));
        }
        // Called directly, so this birth is not carried out; the next turn asks again, and that
        // birth is the one the host performs.
        Event born = parent.makeTurn(game);
        assertEquals(EventKind.ACTION_BORN, born.kind());
        BeingParams bp = (BeingParams) born.param();
        assertEquals(11f, bp.M, 0);
        assertEquals(3f, bp.S, 0);
        assertNotNull("the parent and its place", bp.parameter);
        game.turn();
        assertEquals(2, Colonist.currentCount);
        Colonist child = Colonist.myKind.get(1);
        // The host places a child on its parent's cell.
        assertSame(game.getPointInfo(parent), game.getPointInfo(child));
        assertEquals(11f, game.getMass(child, child.id), 0);
    }

    @Test
    public void noBirthsAtTheMaximalCount() throws Exception {
        // maxCount is static and would leak into later tests, hence the finally that restores
        // 4000.
        Colonist.maxCount = 1;
        try {
            Game game = play(GameKind.SINGLE, 20);
            assertEquals(0, game.count(EventKind.ACTION_BORN));
            // Energy starts at 5.5 and loses 0.11 a turn, 2.2 over 20 turns, so the single being
            // survives even without eating.
            assertEquals(1, Colonist.currentCount);
        } finally {
            Colonist.maxCount = 4000;
        }
    }

    @Test
    public void exploresFindsGoldAndReachesGv() throws Exception {
        // Capture starts before play so that the gold and GV messages land in the log.
        ByteArrayOutputStream log = printed();
        Game game = play(GameKind.SINGLE, 80);
        assertTrue(log.toString().contains("found gold"));
        assertTrue(log.toString().contains("GV at"));
        assertTrue(game.count(EventKind.ACTION_MOVE_TO) > 0);
        Set<Location> golds = new HashSet<Location>();
        for (PointInfo gold : Colonist.golds) {
            // Gold means growth above 0.8 a turn; each gold must be listed once, compared by
            // location.
            assertTrue(gold.getGrowthRate(null) > 0.8f);
            assertTrue("each gold found once", golds.add(gold.getLocation()));
        }
        assertEquals(Colonist.foundGold, golds.size());
        int visited = 0;
        // numVisited must equal a full recount of the visited flags over every LocationInformation
        // in Colonist.li.
        for (Colonist.LocationInformation[] column : Colonist.li)
            for (Colonist.LocationInformation cell : column)
                if (cell.isVisited())
                    visited++;
        assertEquals(visited, Colonist.numVisited);
        for (Colonist b : Colonist.myKind) {
            // Each being remembers at most five earlier locations, none twice, and any destination
            // it holds must be flagged dest.
            assertTrue(b.myPrevLocs.size() <= 5);
            assertEquals(b.myPrevLocs.size(), new HashSet<Location>(b.myPrevLocs).size());
            assertTrue(b.destination == null || Colonist.getLocInfo(b.destination).dest);
        }
    }

    @Test
    public void attacksOtherPlayersButNeverItsOwn() throws Exception {
        // VERSUS adds 30 opponents, so fewer than 30 left proves at least one was killed.
        Game game = play(GameKind.VERSUS, 100);
        assertTrue(game.count(EventKind.ACTION_MOVE_ATTACK) > 0);
        assertTrue(game.opponentsLeft() < 30);
        // In SINGLE every being is Colonist's own, so any attack would hit a friend.
        game = play(GameKind.SINGLE, 60);
        assertEquals(0, game.count(EventKind.ACTION_ATTACK) + game.count(EventKind.ACTION_MOVE_ATTACK));
    }

    @Test
    public void attacksAnEnemyOnItsCellOnceFriendsAreCalled() throws Exception {
        Game game = start(GameKind.VERSUS, 100);
        Colonist fighter = null;
        Integer enemy = null;
        while (enemy == null && game.getTurnsCount() < 100) {
            game.turn();
            // The loop condition stops at the first enemy found, so fighter is left as the
            // Colonist sharing that enemy's cell.
            for (int i = 0; i < Colonist.myKind.size() && enemy == null; i++) {
                fighter = Colonist.myKind.get(i);
                // An empty buffer never has room, so a new array comes back with just the ids and
                // no trailing null.
                for (Integer id : game.getPointInfo(fighter).getEntities(fighter, new Integer[0]))
                    if (enemy == null && game.getOwner(fighter, id) != Colonist.bossHandle)
                        enemy = id;
            }
        }
        assertNotNull(enemy);
        // the cell's call was made this turn, so it weighs nothing again and attacks
        Colonist.getLocInfo(game.getPointInfo(fighter).getLocation()).lastCalled = game.getTurnsCount();
        Event ev = fighter.makeTurn(game);
        assertEquals(EventKind.ACTION_ATTACK, ev.kind());
        // The attack names its target by the host's id.
        assertEquals(enemy, ev.param());
    }

    @Test
    public void helpsAfterGvWithCallsAndPooledEnergy() throws Exception {
        Game game = start(GameKind.SINGLE, 200);
        boolean called = false;
        List<Colonist> donors = new Vector<Colonist>();
        // The loop stops at the first turn that has any donors, so all collected donors belong to
        // that one turn.
        while (donors.isEmpty() && game.getTurnsCount() < 200) {
            game.turn();
            for (Colonist b : Colonist.myKind) {
                called |= !b.callings.isEmpty();
                // A command carrying an action marks a being that is about to give energy away.
                if (b.command != null && b.command.getAction() != null)
                    donors.add(b);
            }
        }
        assertTrue("friends called to food", called);
        int gives = game.count(EventKind.ACTION_GIVE);
        assertTrue(gives > 0);
        assertFalse(donors.isEmpty());
        game.turn();
        // Each donor must add at least one give on the next turn, on top of all gives so far.
        assertTrue("donors give on their next turn", game.count(EventKind.ACTION_GIVE) >= gives + donors.size());
    }

    @Test
    public void neighboursLieOnARingWrappedAtTheEdges() throws Exception {
        Game game = start(GameKind.SINGLE, 0);
        // The corner (0, 0) forces the ring across both wrapped edges.
        Location corner = game.createLocation(new Object[]{0, 0});
        List<Location> ring = Colonist.myKind.get(0).getNeighbours(corner, 3);
        assertEquals(8, ring.size());
        assertEquals(8, new HashSet<Location>(ring).size());
        for (Location l : ring) {
            assertTrue(l.getX() >= 0 && l.getX() < Colonist.W && l.getY() >= 0 && l.getY() < Colonist.H);
            float d = game.distance(corner, l);
            // Distance is the host's wrapped one: an offset of (2, 2) lies at about 2.83, just
            // above 2.8, and a straight offset of 3 lies at exactly 3.
            assertTrue(d > 2.8f && d <= 3);
        }
    }

    @Test
    public void crowdingCapDecidesWhoStaysAndEatingFollowsTheRules() throws Exception {
        Game game = start(GameKind.SINGLE, 80);
        // 30 turns keeps the game before GV, where the crowding rule applies.
        while (game.getTurnsCount() < 30)
            game.turn();
        // before GV a cell holds twice its food; the last ones in its list stay and eat
        int stayed = 0, moved = 0;
        Set<PointInfo> cells = new HashSet<PointInfo>();
        for (Colonist b : Colonist.myKind) {
            PointInfo cell = game.getPointInfo(b);
            // Gold cells follow other rules, and each remaining cell is checked once for all its
            // beings.
            if (cell.getGrowthRate(b) > 0.8f || !cells.add(cell))
                continue;
            Integer[] ids = cell.getEntities(b, new Integer[0]);
            // For example, five beings on a cell with 1.2 food give a cap of 2.4, so only i = 3
            // and 4 (i >= 2.6) stay. With 0.4 food the cap is 0.8, below 1, and all five move.
            float cap = Math.min(cell.getCount(b) * 2, 200);
            for (int i = 0; i < ids.length; i++) {
                Colonist c = Colonist.hmyKind.get(ids[i]);
                if (game.getEnergy(c) > 0.8f * c.getParams().M)
                    continue; // gives birth first
                boolean stays = cap >= 1 && i >= ids.length - cap;
                // The events are not carried out, so the cell's food and list stay as read for
                // every being checked.
                Event ev = c.makeTurn(game);
                assertEquals(stays ? EventKind.ACTION_EAT : EventKind.ACTION_MOVE_TO, ev.kind());
                if (stays) {
                    assertEquals(c.getParams().M, ev.param());
                    stayed++;
                } else
                    moved++;
            }
        }
        // Both branches must have been seen.
        assertTrue(stayed > 0 && moved > 0);
        // after GV: little at low energy, up to 81% of the mass on gold, else all it can
        while (game.getTurnsCount() < 80)
            game.turn();
        int eats = 0;
        for (Colonist c : Colonist.myKind) {
            float e = game.getEnergy(c), M = c.getParams().M;
            Event ev = c.makeTurn(game);
            if (ev.kind() != EventKind.ACTION_EAT)
                continue;
            eats++;
            // For M = 11: energy of 2.2 or less gives 0.088, on gold with energy 5 it gives 8.91 -
            // 5, and anywhere else 11. Boxed floats are compared exactly, so Colonist must compute
            // the same value bit for bit.
            float maxEat = e <= 0.2f * M ? 0.008f * M : c.growth_rate > 0.8f ? 0.81f * M - e : M;
            assertEquals(maxEat, ev.param());
        }
        assertTrue(eats > 0);
        // a turn that fails inside still yields an eat event of the being's mass
        Colonist b = Colonist.myKind.get(0);
        Event ev = b.makeTurn(null);
        assertEquals(EventKind.ACTION_EAT, ev.kind());
        assertEquals(b.getParams().M, ev.param());
    }
}
