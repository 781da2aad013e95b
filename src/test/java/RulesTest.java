/*
 * Tests the game's inner rules by building its objects with Phone.make and calling their methods
 * by name, mostly without keys. pak writes an archive in the resource pack's layout for
 * ResourcePack to read from memory. run loads script lines into the canvas and executes them
 * directly to test commands and conditions. The other tests cover the field getters, text
 * wrapping, levels, equipment stats, menu cursors and a save followed by a load. Tests that run
 * scripts first set the canvas to state 99 so that its frame loop keeps out.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, on the classes as the running game loaded them. */
public class RulesTest {
    /**
     * Layout: total size, index size and entry count as big-endian ints, then per entry its
     * length, ASCII name and a CR, then the bodies in the same order. For one 9-byte entry named
     * a.s, the index is 4 + 3 + 1 = 8 bytes and the total is 12 + 8 + 9 = 29.
     */
    static byte[] pak(String[] names, byte[][] entries) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            new DataOutputStream(index).writeInt(entries[i].length);
            index.write(names[i].getBytes(StandardCharsets.US_ASCII));
            index.write(13);
            body.write(entries[i]);
        }
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pak);
        out.writeInt(12 + index.size() + body.size());
        out.writeInt(index.size());
        out.writeInt(names.length);
        index.writeTo(out);
        body.writeTo(out);
        return pak.toByteArray();
    }

    @Test
    public void resourcePackFindsEntriesDecodesTextAndUnpacks() throws IOException {
        byte[] raw = "9gs>1,a\r\n".getBytes(StandardCharsets.UTF_8);
        // getString gives back the text without the leading byte order mark, so the result starts
        // with the first character.
        byte[] text = ("\ufeff名字|说明|").getBytes(StandardCharsets.UTF_8);
        // LZSS: flags 0b0111, three literals, then 6 bytes copied from the window's start (0xFEE)
        byte[] packed = {10, 11, 12, 46, 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3};
        // decompressEntry returns this entry unchanged, as checked below.
        byte[] stored = {10, 11, 12, 33, 'x'};
        Object pack = Phone.make("ResourcePack");
        Phone.call(pack, "readFrom", new ByteArrayInputStream(pak(new String[] {"a.s", "g.sps", "z.bin", "y.bin"},
                new byte[][] {raw, text, packed, stored})));
        assertTrue((Boolean) Phone.get(pack, "loaded"));
        // Lookups take the path with a leading slash and match the whole name only, so "/g.sp" is
        // not found.
        assertEquals(1, Phone.call(pack, "indexOf", "/g.sps"));
        assertEquals(-1, Phone.call(pack, "indexOf", "/nothing.png"));
        assertEquals(-1, Phone.call(pack, "indexOf", "/g.sp"));
        assertTrue(((String) Phone.call(pack, "getString", "/g.sps")).startsWith("名字|说明|"));
        assertArrayEquals(raw, (byte[]) Phone.call(pack, "decompressEntry", "/a.s"));
        // The three literals, then six bytes copied from the window, give abcabcabc.
        assertEquals("abcabcabc", new String((byte[]) Phone.call(pack, "decompressEntry", "/z.bin"), StandardCharsets.US_ASCII));
        assertArrayEquals(stored, (byte[]) Phone.call(pack, "decompressEntry", "/y.bin"));
    }

    /** runs script lines on the live game, its own frame loop kept out of the way */
    static void run(String... lines) {
        // The canvas's own script vector is refilled, so executeCommand reads these lines as if a
        // script had loaded them.
        Vector<String> script = (Vector<String>) Phone.get("scriptLines");
        script.removeAllElements();
        for (String line : lines) {
            // Each line ends in a CR, like the sample line given to the field getters.
            script.addElement(line + "\r");
        }
        // scriptPos is reset so that execution starts at the first line given.
        Phone.set("scriptPos", 0);
        Phone.call(Phone.canvas(), "executeCommand");
    }

    @Test
    public void scriptFieldsVariablesConditionsAndChoices() {
        Phone.newGame();
        Object game = Phone.canvas();
        Phone.set("state", 99);
        String line = "<3,D,6,5,false,true,/elder.s\r";
        // Fields after the command character are split at commas: index 2 is 6, 4 is false, 5 is
        // true and 6 is /elder.s.
        assertEquals(6, Phone.call(game, "getIntField", line, 2));
        assertEquals("/elder.s", Phone.call(game, "getStringField", line, 6));
        assertEquals(false, Phone.call(game, "getBoolField", line, 4));
        assertEquals(true, Phone.call(game, "getBoolField", line, 5));
        assertEquals(true, Phone.call(game, "getBoolField", "f10\r", 0));

        int[] vars = (int[]) Phone.get("gameVars");
        vars[0] = 0;
        vars[1] = 0;
        run("8gs+5");
        run("8gs-2");
        run("8s=4");
        run("8nobody=9");
        // s is vars[0] and gs is vars[1]: gs goes 0 + 5 - 2 = 3 and s is set to 4, and an unknown
        // name leaves both alone; the array has three slots.
        assertArrayEquals(new int[] {4, 3, vars[2]}, vars);
        // With gs = 3, gs>2 holds and gs<3 does not; s=4 holds; an unknown name fails the test.
        assertEquals(true, Phone.call(game, "checkVarCondition", "gs>2"));
        assertEquals(false, Phone.call(game, "checkVarCondition", "gs<3"));
        assertEquals(true, Phone.call(game, "checkVarCondition", "s=4"));
        assertEquals(false, Phone.call(game, "checkVarCondition", "nobody=0"));
        run("[gs,1");
        // This command leaves gs at 0, and the next two bring it back to 3.
        assertArrayEquals(new int[] {4, 0}, new int[] {vars[0], vars[1]});
        run("m-,0,3");
        run("l-,0,gs");
        assertArrayEquals(new int[] {4, 3}, new int[] {vars[0], vars[1]});

        // scrolled 40 of the village's 80 down and right: the camera goes on to the edge, not past it
        Phone.set("scrollY", -40);
        run("=2,5");
        // With the camera already scrolled 40 of 80, only 40 is left to scroll, whichever way it
        // goes.
        assertEquals(40, Phone.num("scrollDistance"));
        Phone.set("scrollX", -40);
        run("=3,5");
        assertEquals(40, Phone.num("scrollDistance"));
        Phone.set("state", 99);

        // gs is 3, so gs>7 fails and execution goes past the line "afar" to scriptPos 5.
        run("9gs>7,far", "4skipped", "anear", "4skipped", "afar", "8s=1");
        assertEquals(5, Phone.num("scriptPos"));
        // gs>2 holds, so execution carries on to the next line and stops there at scriptPos 1.
        run("9gs>2,far", "4run", "afar");
        assertEquals(1, Phone.num("scriptPos"));

        run("7select,3,one,two,three");
        assertEquals(Phone.CHOICE, Phone.state());
        // choiceVar 2 is the gs-style variable named "select" (its slot in gameVars) that will
        // receive the answer.
        assertEquals(2, Phone.num("choiceVar"));
        ((Vector<?>) Phone.get("scriptLines")).removeAllElements();
        Phone.settle("dialogMenu");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The third option (index 2) is stored into vars[2].
        assertEquals(2, vars[2]);
        assertEquals(Phone.MAP, Phone.state());
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtNewLines() {
        Class<?> game = Phone.type("GameCanvas");
        // At width 40 each line holds two of these characters, while a newline breaks a line even
        // when there is room.
        assertArrayEquals(new String[] {"一二", "三四", "五"}, (String[]) Phone.call(game, "wrapText", "一二三四五", 40, 1));
        assertArrayEquals(new String[] {"ab", "cd"}, (String[]) Phone.call(game, "wrapText", "ab\ncd", 1000, 0));
        assertArrayEquals(new String[] {"abc"}, (String[]) Phone.call(game, "wrapText", "abc", 1000, 0));
    }

    @Test
    public void levelsRiseWithExperienceAndStopAtTwenty() {
        Phone.canvas();
        Object hero = Phone.make("Fighter", 0, 0);
        Phone.set(hero, "exp", 99);
        assertFalse((Boolean) Phone.call(hero, "levelUp"));
        // 410 is 100 for level 2 plus 300 for level 3 plus 10 left over, so one call raises two
        // levels.
        Phone.set(hero, "exp", 100 + 300 + 10);
        assertTrue((Boolean) Phone.call(hero, "levelUp"));
        assertEquals(3, Phone.num(hero, "level"));
        assertEquals(10, Phone.num(hero, "exp"));
        // At level 3 this is 100 * 11 * 60 / 100 = 660.
        assertEquals(100 * (9 + 3 - 1) * 60 / 100, Phone.num(hero, "expToNext"));
        assertEquals(24, Phone.num(hero, "strength"));
        assertEquals(24 * 30, Phone.num(hero, "maxHp"));
        // 6 * 24 * 24 / 100 is 34 in integer arithmetic.
        assertEquals(6 * 24 * 24 / 100, Phone.num(hero, "damage"));

        Object mage = Phone.make("Fighter", 1, 1);
        Phone.set(mage, "exp", 100);
        Phone.call(mage, "levelUp");
        assertEquals(16, Phone.num(mage, "strength"));
        assertEquals(25, Phone.num(mage, "intellect"));

        // At level 20 no amount of experience gives a further level.
        Phone.set(hero, "level", 20);
        Phone.set(hero, "exp", 100000);
        assertFalse((Boolean) Phone.call(hero, "levelUp"));
    }

    @Test
    public void equipmentAddsItsStatsAndTakesThemBack() {
        Phone.canvas();
        Object hero = Phone.make("Fighter", 0, 0);
        int hp = Phone.num(hero, "maxHp");
        Phone.call(hero, "equip", 30);
        assertEquals(31, ((int[]) Phone.get(hero, "equipment"))[4]);
        assertEquals(8 * 18 * 24 / 100, Phone.num(hero, "damage"));

        Phone.call(hero, "equip", 29); // an artifact: HP, MP, intellect, magic defence, skill power
        assertEquals(hp + 180, Phone.num(hero, "maxHp"));
        assertEquals(18 + 6, Phone.num(hero, "intellect"));
        // 24 * 24 / 100 is 5 in integer arithmetic.
        assertEquals(24 * 24 / 100, Phone.num(hero, "gaugeRate"));
        Phone.set(hero, "hp", hp + 180);
        Phone.call(hero, "equip", 24); // same slot: the first artifact comes off
        assertEquals(hp + 30, Phone.num(hero, "maxHp"));
        assertEquals(hp, Phone.num(hero, "hp")); // cut to the lower maximum while the first came off
        Phone.call(hero, "unequip", 5);
        assertEquals(hp, Phone.num(hero, "maxHp"));
        assertEquals(18, Phone.num(hero, "intellect"));
        assertEquals(0, ((int[]) Phone.get(hero, "equipment"))[5]);
        // Unequipping an empty slot leaves the stats as they are.
        Phone.call(hero, "unequip", 5);
        assertEquals(hp, Phone.num(hero, "maxHp"));
    }

    static int key(Object menu, int key) {
        // handleKey is called directly, so no display or frame is involved.
        Phone.call(menu, "handleKey", key);
        return Phone.num(menu, "cursor");
    }

    @Test
    public void menuCursorsWrapAndLongListsScroll() {
        Phone.canvas();
        // Seven entries with five rows shown: the cursor goes 1 to 4 with scrollTop 0, moves to 5
        // with scrollTop 1, key 56 jumps to 6, and DOWN wraps to 0. UP wraps back to 6 with
        // scrollTop 2, which shows rows 2 to 6.
        Object list = Phone.make("SelectMenu", 10, new int[] {1, 2, 3, 4, 5, 6, 7}, true, 5);
        for (int i = 1; i <= 4; i++) {
            assertEquals(i, key(list, Phone.DOWN));
        }
        assertEquals(0, Phone.num(list, "scrollTop"));
        assertEquals(5, key(list, Phone.DOWN));
        assertEquals(1, Phone.num(list, "scrollTop"));
        assertEquals(6, key(list, 56));
        assertEquals(0, key(list, Phone.DOWN));
        assertEquals(6, key(list, Phone.UP));
        assertEquals(2, Phone.num(list, "scrollTop"));

        Object shortList = Phone.make("SelectMenu", 10, new String[] {"a", "b"}, true);
        assertEquals(1, key(shortList, Phone.UP));
        assertEquals(0, key(shortList, Phone.DOWN));

        // The no-argument menu has six entries, as in the battle: UP from 0 goes to 4, LEFT from 0
        // goes to 5, and DOWN and RIGHT wrap back to 0.
        Object battle = Phone.make("SelectMenu");
        assertEquals(4, key(battle, Phone.UP));
        assertEquals(0, key(battle, Phone.DOWN));
        assertEquals(5, key(battle, Phone.LEFT));
        assertEquals(0, key(battle, Phone.RIGHT));

        Object system = Phone.make("SelectMenu", 12, 4);
        assertEquals(3, key(system, Phone.UP));
        // In this four-entry menu, key 56 from the last entry gives 0.
        assertEquals(0, key(system, 56));
    }

    @Test
    public void aSaveLoadsBackWhatItKept() {
        Phone.newGame();
        Object game = Phone.canvas();
        Object hero = Phone.member(0);
        Phone.set(hero, "exp", 250);
        // 250 experience gives one level and leaves 150, with 300 needed for the next.
        Phone.call(hero, "levelUp");
        Phone.call(hero, "addSkill", 5);
        Phone.call(hero, "equip", 1);
        int[] items = BattleTest.items();
        items[48] = 4;
        Phone.set("money", 321);
        ((int[]) Phone.get("gameVars"))[0] = 8;
        Phone.call(game, "saveGame");

        // The changes made after the save must be undone by the load, so the checks below show
        // that it restored them.
        Phone.set("state", 99);
        items[48] = 0;
        Phone.set("money", 0);
        Phone.call(game, "loadGame");
        // The load starts the saved script, which is played out here.
        Phone.finishScript();
        // The loaded party holds a fresh member, which is compared against the one that was saved.
        Object loaded = Phone.member(0);
        assertEquals(2, Phone.num(loaded, "level"));
        assertEquals(150, Phone.num(loaded, "exp"));
        assertEquals(300, Phone.num(loaded, "expToNext"));
        assertEquals(Phone.num(hero, "maxHp"), Phone.num(loaded, "maxHp"));
        assertEquals(Phone.num(hero, "damage"), Phone.num(loaded, "damage"));
        assertEquals(Phone.num(hero, "defence"), Phone.num(loaded, "defence"));
        assertArrayEquals(new int[] {4, 6, 0, 0}, (int[]) Phone.get(loaded, "skillIds"));
        assertArrayEquals((int[]) Phone.get(hero, "equipment"), (int[]) Phone.get(loaded, "equipment"));
        assertEquals(4, items[48]);
        assertEquals(321, Phone.num("money"));
        assertEquals(8, ((int[]) Phone.get("gameVars"))[0]);
        assertEquals("去村北拜见村长", Phone.get("taskText"));
        assertEquals("/to-3.s", Phone.get("savedScript"));
    }
}
