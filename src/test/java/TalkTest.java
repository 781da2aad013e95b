/*
 * Starts a game, talks to a villager and drives the dialog, then reads the game's fields to see
 * what each script changed: money, items, skills, party, actors, the quest and the record store.
 * Game variable 1 tracks progress through the story. It is 1 in a new game, the elder raises it to
 * 2, the companion joining raises it to 3, and the chief's win raises it to 4. Some tests set it
 * or other state directly so they can skip the earlier steps.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Talking to people runs their scripts. */
public class TalkTest {
    /**
     * Hands back the game's own variable array, so a test that writes into it changes the running
     * game.
     */
    static int[] vars() {
        return (int[]) Phone.get("gameVars");
    }

    @Test
    public void theElderGivesMoneyItemsASkillAndTheQuest() {
        Phone.newGame();
        MapTest.stillChild();
        Phone.talk(6, 7, Phone.UP);
        Phone.waitState(Phone.DIALOG, 2000);
        assertEquals("村长", Phone.get("speakerName"));
        Phone.finishScript();
        assertEquals(100, Phone.num("money"));
        assertEquals(3, ((int[]) Phone.get(Phone.type("GameCanvas"), "itemCounts"))[45]);
        assertArrayEquals(new int[] {4, 1, 0, 0}, (int[]) Phone.get(Phone.member(0), "skillIds"));
        assertEquals(2, vars()[1]);
        assertEquals("去村东田野击退山贼", Phone.get("taskText"));
        Object quest = ((Vector<?>) Phone.get("quests")).lastElement();
        assertEquals("山贼", Phone.get(quest, "title"));
        assertEquals(1, Phone.num(quest, "value"));
        // After this talk the elder's actor holds a second script, so talking to him again runs
        // something else.
        assertEquals("/elder2.s", Phone.get(Phone.actor(1), "script"));
    }

    @Test
    public void liuQingJoinsOnlyOnceTheElderHasSpoken() {
        Phone.newGame();
        MapTest.stillChild();
        // Variable 1 is still 1 here, so the script runs but nobody joins.
        Phone.talk(15, 17, Phone.UP);
        Phone.finishScript();
        assertEquals(1, Phone.size("party"));

        // Setting the variable to 2 stands in for having spoken to the elder.
        vars()[1] = 2;
        Phone.talk(15, 17, Phone.UP);
        Phone.finishScript();
        assertEquals(2, Phone.size("party"));
        assertEquals("柳青", Phone.get(Phone.member(1), "name"));
        // A new game has six actors, and joining the party removes one from the map, which leaves
        // five.
        assertEquals(5, Phone.size("actors"));
        assertEquals(3, vars()[1]);
    }

    @Test
    public void grannyHealsAndSavesWhenAsked() throws Exception {
        Phone.newGame();
        MapTest.stillChild();
        // The save is deleted first, so a single record proves that this visit wrote it.
        TitleTest.deleteSave();
        Object hero = Phone.member(0);
        Phone.set(hero, "hp", 10);
        Phone.talk(5, 10, Phone.LEFT);
        // The hero is healed before the choice appears, and this loop also clicks through message
        // boxes.
        Phone.waitFor("the choice", 10000, () -> {
            if (Phone.state() == Phone.DIALOG || Phone.state() == Phone.MESSAGE) {
                Phone.press(Phone.FIRE);
            }
            return Phone.state() == Phone.CHOICE;
        });
        assertEquals(Phone.num(hero, "maxHp"), Phone.num(hero, "hp"));
        Phone.settle("dialogMenu");
        // FIRE with no cursor move takes the first option, which saves the game.
        Phone.press(Phone.FIRE);
        Phone.finishScript();
        RecordStore store = RecordStore.openRecordStore("S1", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void theChiefsBattleCannotBeFledAndItsScriptRunsAfterTheWin() {
        MapTest.toField();
        // Encounters and actor 2 are switched off so that nothing interrupts the walk to the
        // chief.
        Phone.set("encountersEnabled", false);
        Phone.set(Phone.actor(2), "active", false);
        Phone.talk(20, 8, Phone.RIGHT);
        Phone.waitFor("the chief's battle", 10000, () -> {
            if (Phone.state() == Phone.DIALOG) {
                Phone.press(Phone.FIRE);
            }
            return Phone.state() == Phone.BATTLE_MENU;
        });
        assertEquals("/won.s", Phone.get("afterBattleScript"));
        BattleTest.choose(5);
        // Option 5 is refused in this battle with a note instead of leaving it.
        assertEquals(Phone.BATTLE_NOTE, Phone.state());
        assertEquals("无法撤退", ((String[]) Phone.get("messageLines"))[0]);
        Phone.press(Phone.FIRE);
        // Closing the note goes back to the battle, not to the map.
        assertFalse(Phone.state() == Phone.MAP);

        // With one hit point per enemy, the fight ends quickly.
        for (Object enemy : (Object[]) Phone.get("enemies")) {
            Phone.set(enemy, "hp", 1);
        }
        BattleTest.fightToTheEnd();
        Phone.finishScript();
        assertEquals(2, Phone.size("party"));
        assertEquals("石猛", Phone.get(Phone.member(1), "name"));
        assertEquals(1, Phone.size("actors"));
        assertEquals(3, Phone.num(Phone.member(0), "level")); // one from the battle, one from the ] command
        assertEquals(4, vars()[1]);
    }
}
