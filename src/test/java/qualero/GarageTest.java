/*
 * Drives the garage with keys after a new career, reading private Main fields through Phone.field
 * and Phone.intField, and the car's orientation by reflection. The single test runs in order: it
 * switches the renderer on and off, enters the garage, turns the car with a held key and a tap,
 * adds credits by cheat, buys slot 1, upgrades its wheels, has an upgrade refused for want of
 * money, and leaves.
 */
package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.m3g.Transformable;
import org.junit.Test;
import suite.Phone;

/** The garage: the 3D car turned, a car bought, its wheels upgraded, an upgrade refused for want of money. */
public class GarageTest {
    @Test
    public void buysAndUpgradesACarAndTurnsIt() throws Exception {
        CareerTest.startCareer();
        synchronized (Main.lock) {
            Main.enableRenderer(); // the 3D view on and off again before a car is loaded
            Main.releaseRenderer();
        }
        CareerTest.meet(8); // the garage cell
        // Waits up to 5 s for scene 68, the screen that each later garage action returns to.
        Ui.await(68, 5000);
        assertEquals("car 0 in the 3D view", 0, Phone.intField(Main.class, "loadedCar"));
        // assertNotEquals with a delta fails when the two values differ by no more than 0.001, so
        // the hold must move qy past that.
        float before = turn();
        Phone.hold(true, Phone.LEFT);
        Phone.pause(600);
        Phone.hold(false, Phone.LEFT);
        assertNotEquals("Phone.LEFT turns the car", before, turn(), 0.001f);
        Phone.pause(1500);
        // The value is sampled again after the pause, so the tap is measured on its own and
        // against the finer 0.0001 tolerance.
        before = turn();
        Phone.key(Phone.RIGHT);
        Phone.pause(500);
        assertNotEquals("a tap of Phone.RIGHT turns it a little", before, turn(), 0.0001f);

        CareerTest.cheat("2274"); // +100000
        // The career starts at 10000, so the cheat leaves 110000.
        assertEquals(110000, Main.getCredits());
        CareerTest.choose(27); // buy
        Ui.await(76, 2000);
        Phone.key(Phone.FIRE); // the first free slot, 1
        Ui.await(33, 2000);
        // The price comes from table 10, row 1, column 0, read before FIRE confirms, so the next
        // check expects exactly that sum taken.
        int price = Main.tableValue(10, 1, 0);
        Phone.key(Phone.FIRE);
        Ui.await(68, 2000);
        assertEquals(110000 - price, Main.getCredits());
        assertTrue(Main.isSlotActive(1));
        // Buying selects the new car, and the 3D view loads car 1.
        assertEquals(1, Main.carIndex);
        assertEquals("car 1 in the 3D view", 1, Phone.intField(Main.class, "loadedCar"));

        CareerTest.choose(30); // upgrade
        Ui.await(74, 2000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN); // the wheels
        // The cost is read while the wheels row has focus, before FIRE spends it.
        int cost = Main.getUpgradeCost();
        Phone.key(Phone.FIRE);
        Ui.await(68, 2000);
        assertEquals(110000 - price - cost, Main.getCredits());
        assertEquals(1, Main.getSlotField(3));
        assertEquals("the wheels swapped", 1, Phone.intField(Main.class, "wheelSetIndex"));

        synchronized (Main.lock) {
            // Only 100 credits are left, so the next upgrade is refused.
            Main.setCredits(100);
        }
        CareerTest.choose(30);
        Ui.await(74, 2000);
        Phone.key(Phone.FIRE); // field 0: 100 does not pay for it
        Phone.pause(300);
        // A refused upgrade keeps scene 74 and leaves both slot field 0 and the credits unchanged.
        assertEquals(74, Main.getCurrentScene());
        assertEquals(0, Main.getSlotField(0));
        assertEquals(100, Main.getCredits());
        Phone.key(Phone.RIGHT_SOFT);
        Ui.await(68, 2000);
        CareerTest.choose(39); // leave
        Ui.await(42, 10000);
        // Leaving the garage releases the 3D view, and the career actors are placed again.
        assertFalse("the 3D view off", (Boolean) Phone.field(Main.class, "rendererReady"));
        assertTrue(Main.actorsPlaced);
    }

    /** The y part of the 3D car's orientation (the stand-in's quaternion). */
    static float turn() throws Exception {
        // carRoots holds one root per car, indexed by the current carIndex.
        Object car = ((Object[]) Phone.field(Main.class, "carRoots"))[Main.carIndex];
        // qy is not public, so it is opened with setAccessible before it is read.
        Field qy = Transformable.class.getDeclaredField("qy");
        qy.setAccessible(true);
        return qy.getFloat(car);
    }
}
