/*
 * Loads the level data through loadLevel and checks it only through Main's accessors. It checks a
 * 120 by 120 map, the tile and cell kinds, each track's spawn group, the route graphs and the
 * actors' start cells, all under Main.lock.
 */
package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shipped /qualero/levels as loadLevel reads it. */
public class MapTest {
    @Test
    public void loadsTheCityWithItsTracksRoutesAndStartCells() {
        Ui.toMainMenu();
        synchronized (Main.lock) {
            Main.loadLevel(true);
            assertEquals(120, Main.mapWidth);
            assertEquals(120, Main.mapHeight);
            int water = 0;
            int obstacles = 0;
            // Counts water tiles (kind 9) and obstacle cells (13 to 19) over the whole map; the
            // check only requires at least one of each.
            for (int y = 0; y < 120; y++) {
                for (int x = 0; x < 120; x++) {
                    water += Main.tileAt(x, y) == 9 ? 1 : 0;
                    obstacles += Main.cellAt(x, y) >= 13 && Main.cellAt(x, y) <= 19 ? 1 : 0;
                }
            }
            assertTrue(water > 0 && obstacles > 0);
            assertTrue("a building", Main.tileAt(12, 12) >= 3 && Main.tileAt(12, 12) <= 8);
            // the player starts on group 12; each track's checkpoints lie on the road
            assertEquals(Main.spawnX(12, 0), Main.player.tileX());
            for (int track = 0; track < 12; track++) {
                // Table 14 column 0 maps a track to its spawn group, which needs at least 2 spawns
                // and no more than maxSpawns.
                int group = Main.tableValue(14, track, 0);
                assertTrue(Main.spawnCount(group) >= 2 && Main.spawnCount(group) <= Main.maxSpawns);
                for (int i = 0; i < Main.spawnCount(group); i++) {
                    // Each spawn must sit on tile kind 1 or 11 to 13.
                    int kind = Main.tileAt(Main.spawnX(group, i), Main.spawnY(group, i));
                    assertTrue(kind == 1 || kind >= 11 && kind <= 13);
                }
            }
            // the opponents' routes (0-11) and the traffic's (13-15) are loops with branches
            for (int route = 0; route < 16; route++) {
                // Each route is a list of nodes, each node a list of bytes that must index a node
                // of the same route.
                int nodes = Main.routeEntryCount(route);
                int branches = 0;
                for (int n = 0; n < nodes; n++) {
                    assertTrue(Main.routeEntryLength(route, n) >= 1);
                    // A node with more than one entry is a branch, and every route must have at
                    // least one.
                    branches += Main.routeEntryLength(route, n) > 1 ? 1 : 0;
                    for (int k = 0; k < Main.routeEntryLength(route, n); k++) {
                        assertTrue(Main.routeEntryByte(route, n, k) < nodes);
                    }
                }
                assertTrue("route " + route, branches > 0);
            }
            // career actors' start cells (overlay 42-50)
            assertEquals(42, Main.cellAt(Main.actorX[0], Main.actorY[0]));
            assertEquals(50, Main.cellAt(Main.actorX[8], Main.actorY[8]));
        }
    }
}
