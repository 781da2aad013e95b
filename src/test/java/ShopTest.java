/*
 * Drives the game through a shopkeeper's dialog into the shop. It tries to buy with no money, then
 * buys with 100, then sells, and checks the money and the count of item 45 after each step. The
 * items array is read only once, so the later checks pass only if it is the game's live counts
 * array. Each visit ends with BACK and a finished script before the next one opens.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The shopkeeper's shop: buying needs the money, selling pays half the price. */
public class ShopTest {
    /** talks to the shopkeeper and picks buy (0) or sell (1) */
    static void shop(int choice) {
        Phone.talk(13, 7, Phone.UP);
        // FIRE clicks through any dialog lines until the choice appears.
        Phone.waitFor("the choice", 5000, () -> {
            if (Phone.state() == Phone.DIALOG) {
                Phone.press(Phone.FIRE);
            }
            return Phone.state() == Phone.CHOICE;
        });
        // The choice starts at option 0, so each DOWN press moves one option further.
        Phone.settle("dialogMenu");
        for (int i = 0; i < choice; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.SHOP, 3000);
        Phone.settle("listMenu");
    }

    @Test
    public void buyingNeedsTheMoneyAndSellingPaysHalfThePrice() {
        Phone.newGame();
        MapTest.stillChild();
        int[] items = BattleTest.items();
        shop(0);
        assertEquals(6, Phone.num(Phone.get("listMenu"), "mode"));
        Phone.press(Phone.FIRE);
        assertEquals(0, items[45]);
        Phone.set("money", 100);
        Phone.press(Phone.FIRE, Phone.FIRE);
        // Buying two items out of 100 leaves 40, so one item costs 30.
        assertEquals(40, Phone.num("money"));
        assertEquals(2, items[45]);
        Phone.press(Phone.BACK);
        Phone.finishScript();

        shop(1);
        assertEquals(7, Phone.num(Phone.get("listMenu"), "mode"));
        Phone.press(Phone.FIRE);
        // Selling one item pays half of 30, so the money goes from 40 + 15 to 55.
        assertEquals(55, Phone.num("money"));
        assertEquals(1, items[45]);
        Phone.press(Phone.BACK);
        Phone.finishScript();
    }
}
