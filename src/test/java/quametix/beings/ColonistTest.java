package quametix.beings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import quametix.bi.GameKind;
import quametix.bi.PointInfo;
import quametix.engine.Game;

/**
 * Colonist's jobs, each in a game on the host stand-in, started as the README's start command starts it.
 * Colonist shuffles with an unseeded Random, so only what holds in every run is asserted.
 */
public class ColonistTest {

    static Game start(GameKind kind, int turns) throws Exception {
        return new Game(Class.forName("quametix.beings.Colonist"), kind, turns);
    }

    static Game play(GameKind kind, int turns) throws Exception {
        Game game = start(kind, turns);
        game.run();
        return game;
    }

    @Test
    public void guardsACrowdedGoldCell() throws Exception {
        Game game = play(GameKind.SINGLE, 60);
        Set<PointInfo> guarded = new HashSet<PointInfo>();
        for (Colonist b : Colonist.myKind)
            if (b.isGuardian) {
                PointInfo cell = game.getPointInfo(b);
                assertTrue(cell.getGrowthRate(b) > Colonist.E_very_good_growth);
                assertTrue("one guardian a cell", guarded.add(cell));
            }
        assertFalse(guarded.isEmpty());
    }
}
