package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.m3g.Transformable;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import suite.Phone;

/** The garage: the 3D car turned, a car bought, its wheels upgraded, an upgrade refused for want of money. */
public class GarageTest {
    static final int DOWN = -2, LEFT = -3, FIRE = -5, RIGHT_SOFT = -7;

    @Test
    public void buysAndUpgradesACarAndTurnsIt() throws Exception {
        CareerTest.startCareer();
        CareerTest.meet(8); // the garage cell
        CareerTest.scene(68, 5000);
        assertEquals("car 0 in the 3D view", 0, Phone.intField(Main.class, "loadedCar"));
        float before = turn();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(LEFT);
        Phone.pause(600);
        display.keyReleased(LEFT);
        assertNotEquals("LEFT turns the car", before, turn(), 0.001f);

        CareerTest.cheat("2274"); // +100000
        assertEquals(110000, Main.getCredits());
        CareerTest.choose(27); // buy
        CareerTest.scene(76, 2000);
        Phone.key(FIRE); // the first free slot, 1
        CareerTest.scene(33, 2000);
        int price = Main.tableValue(10, 1, 0);
        Phone.key(FIRE);
        CareerTest.scene(68, 2000);
        assertEquals(110000 - price, Main.getCredits());
        assertTrue(Main.isSlotActive(1));
        assertEquals(1, Main.carIndex);
        assertEquals("car 1 in the 3D view", 1, Phone.intField(Main.class, "loadedCar"));

        CareerTest.choose(30); // upgrade
        CareerTest.scene(74, 2000);
        Phone.key(DOWN);
        Phone.key(DOWN);
        Phone.key(DOWN); // the wheels
        int cost = Main.getLevelCost();
        Phone.key(FIRE);
        CareerTest.scene(68, 2000);
        assertEquals(110000 - price - cost, Main.getCredits());
        assertEquals(1, Main.getSlotField(3));
        assertEquals("the wheels swapped", 1, Phone.intField(Main.class, "errorState"));

        synchronized (Main.lock) {
            Main.setCredits(100);
        }
        CareerTest.choose(30);
        CareerTest.scene(74, 2000);
        Phone.key(FIRE); // field 0: 100 does not pay for it
        Phone.pause(300);
        assertEquals(74, Main.getCurrentScene());
        assertEquals(0, Main.getSlotField(0));
        assertEquals(100, Main.getCredits());
        Phone.key(RIGHT_SOFT);
        CareerTest.scene(68, 2000);
        CareerTest.choose(39); // leave
        CareerTest.scene(42, 10000);
        assertFalse("the 3D view off", (Boolean) Phone.field(Main.class, "rendererReady"));
        assertTrue(Main.buttonsReady);
    }

    /** The y part of the 3D car's orientation (the stand-in's quaternion). */
    static float turn() throws Exception {
        Object car = ((Object[]) Phone.field(Main.class, "carRoots"))[Main.carIndex];
        Field qy = Transformable.class.getDeclaredField("qy");
        qy.setAccessible(true);
        return qy.getFloat(car);
    }
}
