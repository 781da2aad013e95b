/*
 * Tests each title option by moving the cursor and pressing FIRE, then reads the game's state and
 * fields. The options checked are new game, continue with and without a save in record store S1,
 * the story and about pages, and exit. Further tests check the highlighted option's pixels and
 * that pausing and resuming keep the game. The choose helper opens the title itself before moving
 * the cursor.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The title's five options: new game, continue, story, about, exit. */
public class TitleTest {
    /** moves the title's cursor to an option and chooses it */
    static void choose(int option) {
        Phone.title();
        // The cursor moves only with RIGHT, and the loop stops once it reaches the option.
        while (Phone.num("titleCursor") != option) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    static void deleteSave() {
        // Any failure here, such as there being no store, is ignored.
        try {
            RecordStore.deleteRecordStore("S1");
        } catch (Exception e) {
            // there was none
        }
    }

    @Test
    public void newGameSkipsTheIntroIntoTheVillage() {
        Phone.newGame();
        assertEquals("方城山下·青石村", Phone.get("mapTitle"));
        assertEquals("/0.pak", Phone.get("packName"));
        assertEquals(1, Phone.size("party"));
        assertEquals(6, Phone.size("actors"));
        assertEquals(1, ((int[]) Phone.get("gameVars"))[1]);
    }

    @Test
    public void continueLoadsTheSaveAndDoesNothingWithoutOne() {
        Phone.title();
        deleteSave();
        choose(1);
        // With no save, continue leaves the title showing after half a second.
        Phone.pause(500);
        assertEquals(Phone.TITLE, Phone.state());

        Phone.newGame();
        Phone.set("money", 123);
        Phone.placeHero(4, 12, 0);
        Phone.call(Phone.canvas(), "saveGame");
        choose(1);
        Phone.finishScript();
        assertEquals(123, Phone.num("money"));
        // Tile 4, 12 is read back as 64, 192, sixteen pixels per tile: 4 × 16 = 64 and 12 × 16 =
        // 192.
        assertEquals(64, Phone.heroX());
        assertEquals(192, Phone.heroY());
        assertEquals("方城山下·青石村", Phone.get("mapTitle"));
    }

    @Test
    public void storyAndAboutPagesOpenAndGoBack() {
        choose(2);
        assertEquals(Phone.PAGE, Phone.state());
        String[] lines = (String[]) Phone.get("scrollLines");
        // The first scroll line must equal the first 13 characters of the story text.
        assertEquals(((String) Phone.get("storyText")).substring(0, 13), lines[0]);
        Phone.press(Phone.BACK);
        assertEquals(Phone.TITLE, Phone.state());

        choose(3);
        assertEquals(Phone.PAGE, Phone.state());
        assertEquals("发行：", ((String[]) Phone.get("scrollLines"))[0]);
        Phone.press(Phone.BACK);
        assertEquals(Phone.TITLE, Phone.state());
    }

    @Test
    public void theTitleLightsTheChosenOption() {
        choose(2);
        Phone.press(Phone.BACK);
        Phone.pause(300);
        // option i's image is drawn at x 22 + 44 i: its upper, lit half when chosen
        assertEquals(0x5a5afa, Phone.pixel(22 + 2 * 44 + 10, 200));
        assertEquals(0x53531e, Phone.pixel(22 + 3 * 44 + 10, 200));
    }

    @Test
    public void aPausedGameGoesOnWhereItWas() throws Exception {
        Object game = Phone.canvas();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.pause(500); // the display shows what startApp set a frame later
        // Resuming must keep the same canvas rather than start a new game.
        assertSame(game, Phone.canvas());
    }

    @Test
    public void exitEndsTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        choose(4);
        Phone.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // A canvas can still be found after the MIDlet has ended.
        assertTrue(Phone.canvas() != null);
    }
}
