/*
 * Plays whole battles on the running game through Phone's key presses and reflected fields.
 * encounter sets the canvas's encounter fields and then walks the hero one step so that a battle
 * starts. choose waits for a member's turn and steps the battle menu's cursor to an action.
 * fightToTheEnd then answers turns and notes until the game is back on the map. The tests check
 * the hero's fields, item counts and money after each outcome, and each test starts from
 * Phone.newGame.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Battles: the player's six actions, a win with its rewards, a defeat, a flight. */
public class BattleTest {
    /** the next step on the map meets these monsters, as the field's encounters do */
    static void encounter(int... monsters) {
        // The child could otherwise wander into the tile the hero is about to walk onto.
        MapTest.stillChild();
        Phone.placeHero(9, 12, 0);
        // These four fields are set before the walk, so the step taken by hold meets the given
        // monsters.
        Phone.set("encounterMonsters", monsters);
        Phone.set("encounterMinSteps", 0);
        Phone.set("encounterRate", 100);
        Phone.set("encountersEnabled", true);
        Phone.hold(Phone.RIGHT, 2);
        Phone.waitState(Phone.BATTLE, 2000);
    }

    /** waits for a member's turn and picks an action: 0 attack, 1 defend, 2 skill, 3 item, 4 status, 5 flee */
    static void choose(int action) {
        Phone.waitState(Phone.BATTLE_MENU, 20000);
        // The cursor is read again from battleMenu after each press, and RIGHT wraps from the last
        // entry to the first, so the loop ends for any action from 0 to 5.
        while (Phone.num(Phone.get("battleMenu"), "cursor") != action) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    /** attacks until the battle is over, reading every note on the way */
    static void fightToTheEnd() {
        // The lambda runs about every 50 ms for up to two minutes, and each run acts once on
        // whatever screen is current.
        Phone.waitFor("the battle's end", 120000, () -> {
            if (Phone.state() == Phone.BATTLE_MENU) {
                choose(0);
                Phone.press(Phone.FIRE);
            } else if (Phone.state() == Phone.BATTLE_NOTE) {
                Phone.press(Phone.FIRE);
            }
            return Phone.get("enemies") == null && Phone.state() != Phone.VICTORY; // endBattle comes just before the map
        });
    }

    static int[] items() {
        // itemCounts is a static field of GameCanvas, so the class itself is passed as the target;
        // the array comes back by reference, so writing to it changes the game's own counts.
        return (int[]) Phone.get(Phone.type("GameCanvas"), "itemCounts");
    }

    @Test
    public void aWonBattleGivesExperienceMoneyAndALevel() {
        Phone.newGame();
        Object hero = Phone.member(0);
        // The hero is 10 short of the 100 that a first level needs, so one won battle must raise
        // him.
        Phone.set(hero, "exp", 90);
        items()[45] = 1;
        encounter(7);
        // Rewards are per enemy, so the count is read as soon as the battle has begun.
        int wolves = ((Object[]) Phone.get("enemies")).length;

        choose(1);
        assertTrue((Boolean) Phone.get(hero, "defending"));

        choose(2);
        Phone.settle("skillMenu");
        // Starting from the 360 MP that the healing test also assumes, the first skill costs 10.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitState(Phone.BATTLE, 5000);
        assertEquals(350, Phone.num(hero, "mp"));

        choose(3);
        Phone.settle("listMenu");
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(0, items()[45]);

        choose(4);
        Phone.waitState(35, 2000);
        Phone.settle("listMenu");
        Phone.press(Phone.BACK);
        assertEquals(Phone.BATTLE_MENU, Phone.state());

        fightToTheEnd();
        assertEquals(Phone.MAP, Phone.state());
        assertEquals(2, Phone.num(hero, "level"));
        // With one wolf this is 90 + 60 - 100 = 50 left over after the level, and the money is 20.
        assertEquals(90 + 60 * wolves - 100, Phone.num(hero, "exp"));
        assertEquals(300, Phone.num(hero, "expToNext"));
        assertEquals(20 * wolves, Phone.num("money"));
    }

    @Test
    public void healingThePartyCostsTheCasterOnce() {
        Phone.newGame();
        // A second member gives the party-wide heal more than one target.
        Phone.call(Phone.get("party"), "addElement", Phone.make("Fighter", 1, 1));
        Object hero = Phone.member(0);
        Phone.call(hero, "addSkill", 6);
        encounter(7);
        Phone.waitState(Phone.BATTLE_MENU, 20000);
        // Turns that are not the hero's are spent on defend until actorIndex comes back to 0.
        while (Phone.num("actorIndex") != 0) {
            choose(1);
            Phone.waitState(Phone.BATTLE_MENU, 20000);
        }
        choose(2);
        Phone.settle("skillMenu");
        // DOWN moves past the hero's first skill to the one added above.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitState(Phone.BATTLE, 5000);
        // The cost is taken once for the whole party: 360 - 30 = 330, not 30 per member healed.
        assertEquals(360 - 30, Phone.num(hero, "mp"));
    }

    @Test
    public void aLostBattleEndsTheGame() {
        Phone.newGame();
        // The hero is left with 1 HP, so the enemy's first hit ends the game even while he
        // defends.
        Phone.set(Phone.member(0), "hp", 1);
        encounter(7);
        choose(1);
        Phone.waitState(Phone.GAME_OVER, 20000);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.TITLE, Phone.state());
        assertEquals(0, Phone.size("party"));
    }

    @Test
    public void fleeingEndsTheBattleSoonerOrLater() {
        Phone.newGame();
        encounter(7, 8);
        // Fleeing can fail, so flee is chosen again on each of the hero's turns until the map
        // returns.
        Phone.waitFor("a way out", 120000, () -> {
            if (Phone.state() == Phone.BATTLE_MENU) {
                choose(5);
            } else if (Phone.state() == Phone.BATTLE_NOTE) {
                Phone.press(Phone.FIRE);
            }
            return Phone.state() == Phone.MAP;
        });
        assertNull(Phone.get("enemies"));
        // A flight brings no reward, so the money stays at 0.
        assertEquals(0, Phone.num("money"));
    }
}
