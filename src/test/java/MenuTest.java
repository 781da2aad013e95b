/*
 * Drives the in-game menu from the map as a player would, using open to press MENU, wait for the
 * menu to finish opening, step DOWN to an entry and select it. Each test then reads the state, the
 * hero's fields, the shared item counts or money, and checks the outcome. The system test also
 * reads the save store S1 through MIDP's RecordStore, which the phone keeps in memory. Some test
 * leaves the game at the title with an empty party, so each test starts with Phone.newGame.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The game menu: status, equipment, items, skills, task and system. */
public class MenuTest {
    /** opens the game menu on the map and chooses one of its six entries */
    static void open(int entry) {
        Phone.press(Phone.MENU);
        Phone.waitState(Phone.GAME_MENU, 5000);
        // The DOWN presses wait for animationDone, so they land on a menu that has finished
        // opening.
        Phone.settle("gameMenu");
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void statusShowsTheMemberAndGoesBack() {
        Phone.newGame();
        open(0);
        assertEquals(18, Phone.state());
        Phone.settle("infoMenu");
        Phone.press(Phone.BACK);
        assertEquals(Phone.GAME_MENU, Phone.state());
        // A first BACK leaves the status page and a second leaves the game menu.
        Phone.press(Phone.BACK);
        Phone.waitState(Phone.MAP, 3000);
    }

    @Test
    public void equippingASwordPutsTheOldOneBack() {
        Phone.newGame();
        int[] items = BattleTest.items();
        items[30] = 1;
        open(1);
        Phone.settle("infoMenu");
        Phone.press(Phone.FIRE);
        assertEquals(30, Phone.state());
        Phone.press(Phone.FIRE);
        Object hero = Phone.member(0);
        // Equipping item 30 records 31 in slot 4, as RulesTest also finds when it calls equip
        // directly.
        assertEquals(31, ((int[]) Phone.get(hero, "equipment"))[4]);
        // The sword the hero had on goes back into the bag as item 33.
        assertEquals(1, items[33]);
        assertEquals(0, items[30]);
        // 8 * 18 * 24 / 100 is 34 in integer arithmetic.
        assertEquals(8 * 18 * 24 / 100, Phone.num(hero, "damage"));
    }

    @Test
    public void usingAPillHealsTheChosenMember() {
        Phone.newGame();
        BattleTest.items()[45] = 1;
        Object hero = Phone.member(0);
        Phone.set(hero, "hp", 100);
        open(2);
        Phone.settle("listMenu");
        Phone.press(Phone.FIRE);
        Phone.settle("infoMenu");
        Phone.press(Phone.FIRE);
        // The pill (item 45) adds 100 HP: 100 becomes 200.
        assertEquals(200, Phone.num(hero, "hp"));
        assertEquals(0, BattleTest.items()[45]);
    }

    @Test
    public void skillsAndTaskAreListed() {
        Phone.newGame();
        open(3);
        assertEquals(36, Phone.state());
        assertEquals("回春术", ((String[]) Phone.get(Phone.get("listMenu"), "labels"))[0]);
        Phone.settle("listMenu");
        Phone.press(Phone.BACK);
        // BACK closes the skill list, and DOWN then FIRE opens the entry after skills, whose
        // message shows the task text.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(Phone.MESSAGE, Phone.state());
        assertEquals("去村北拜见村长", String.join("", (String[]) Phone.get("messageLines")));
    }

    @Test
    public void systemSavesLoadsSwitchesMusicAndLeaves() throws Exception {
        Phone.newGame();
        // The save is deleted first, so the single record checked below can only come from this
        // save.
        TitleTest.deleteSave();
        Phone.set("money", 77);
        Phone.set("taskText", null); // as before any script has set a task
        open(5);
        assertEquals(Phone.SYSTEM_MENU, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.settle("dialogMenu");
        Phone.press(Phone.FIRE);
        // Opening with false fails if the store does not exist, so this also proves that the save
        // created it.
        RecordStore store = RecordStore.openRecordStore("S1", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // From the first entry, two DOWNs reach the third entry.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(17, Phone.state());
        Phone.press(Phone.BACK);
        assertFalse((Boolean) Phone.get("musicOn"));
        assertNull(Phone.get("music"));
        // FIRE then MENU turns music back on, and the canvas records the file that is playing.
        Phone.press(Phone.FIRE, Phone.MENU);
        assertTrue((Boolean) Phone.get("musicOn"));
        assertEquals("/muzic/1.mid", Phone.get("musicName"));

        // Money is changed after the save, so a load that works must bring back 77.
        Phone.set("money", 5);
        // The cursor is still on the third entry, so UP moves to the second, which loads.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.finishScript();
        assertEquals(77, Phone.num("money"));

        open(5);
        // From the first of the four system entries UP wraps to the last, which leaves for the
        // title.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(Phone.TITLE, Phone.state());
        assertEquals(0, Phone.size("party"));
    }
}
