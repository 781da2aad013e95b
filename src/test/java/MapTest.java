/*
 * Checks walking on the village and field maps through Phone's held keys and the actors' reflected
 * positions. heroX and heroY turn an actor's screen position into a map position by subtracting
 * the scroll. stillChild freezes the wandering child so that walks are not blocked, and toField
 * takes a new game out through the east exit and plays the script that loads the field.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Walking the map: blocked tiles, scrolling, wandering people, exits and random encounters. */
public class MapTest {
    /** keeps the wandering child (actor 4) where it is, out of the hero's way */
    static void stillChild() {
        // An inactive actor stays on its tile, and the other tests walk through the spot it could
        // wander into.
        Phone.set(Phone.actor(4), "active", false);
    }

    /** from the village's east edge into the field */
    static void toField() {
        Phone.newGame();
        stillChild();
        // From column 17, row 12, facing right, twelve held frames reach the east exit;
        // finishScript then plays the map change through.
        Phone.placeHero(17, 12, 3);
        Phone.hold(Phone.RIGHT, 12);
        Phone.finishScript();
    }

    @Test
    public void treesStopTheHeroAndTheViewFollowsHim() {
        Phone.newGame();
        stillChild();
        Phone.placeHero(2, 12, 1);
        Phone.hold(Phone.LEFT, 10);
        assertEquals(16, Phone.heroX()); // one more step would put the box in the tree at column 0
        assertEquals(0, Phone.num("scrollX"));

        Phone.hold(Phone.RIGHT, 40);
        // Each held frame moves the hero 4 pixels: 40 frames take him from 16 to 176.
        assertEquals(16 + 40 * 4, Phone.heroX());
        assertTrue(Phone.num("scrollX") < 0);
        // An actor's posX is on screen, so it is the map x plus the negative scroll.
        assertEquals(Phone.heroX() + Phone.num("scrollX"), Phone.num(Phone.actor(0), "posX"));
    }

    @Test
    public void peopleWanderByThemselves() {
        Phone.newGame();
        Object child = Phone.actor(4);
        int x = Phone.num(child, "posX");
        int y = Phone.num(child, "posY");
        // The child is left active here and is given up to 5 seconds to leave its starting tile.
        Phone.waitFor("the child to move", 5000,
                () -> Phone.num(child, "posX") != x || Phone.num(child, "posY") != y);
        Object elder = Phone.actor(1);
        // The elder (actor 1) is checked to still stand where it started.
        assertEquals(96, Phone.num(elder, "posX"));
        assertEquals(80, Phone.num(elder, "posY"));
    }

    @Test
    public void theEastExitLeadsToTheField() {
        toField();
        assertEquals("村东·田野", Phone.get("mapTitle"));
        assertEquals("/1.pak", Phone.get("packName"));
        assertEquals("/field.s", Phone.get("savedScript"));
        assertEquals(16, Phone.heroX());
        assertEquals(160, Phone.heroY());
        assertEquals(4, Phone.size("actors"));
    }

    @Test
    public void walkingTheFieldMeetsItsMonsters() {
        toField();
        assertTrue((Boolean) Phone.get("encountersEnabled"));
        // Walking six frames each way keeps the hero on the field while steps build up; each pass
        // checks whether a battle began.
        Phone.waitFor("a random battle", 90000, () -> {
            Phone.hold(Phone.RIGHT, 6);
            Phone.hold(Phone.LEFT, 6);
            return Phone.state() != Phone.MAP;
        });
        Object[] enemies = (Object[]) Phone.get("enemies");
        for (Object enemy : enemies) {
            int type = Phone.num(enemy, "growthType");
            // The field's encounters only ever bring monster types 7 and 8.
            assertTrue(type == 7 || type == 8);
        }
        // A random battle sets no script to run once it ends.
        assertNull(Phone.get("afterBattleScript"));
        assertNotEquals(0, enemies.length);
    }
}
