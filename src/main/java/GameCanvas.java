/*
 * Runs a tile-map role-playing game on a 240x320 MIDP canvas as one state machine. A thread calls
 * updateGame and repaint at most about ten times a second, and the int `state` selects what
 * update, paint and keyPressed each do. Story flow comes from text scripts taken from resource
 * packs into scriptLines, where executeCommand runs one line per update in states 0, 1 and 8;
 * those commands move actors, show dialog, load maps, change variables, open shops or start
 * battles. On the map, the hero (actors element 0) either moves on screen or scrolls the view, and
 * walkability comes from layer 0 of mapData. Battles fill per-fighter gauges in state 6 and pass
 * each turn through menu, targeting, animation and damage states before returning to 6. Static
 * byte tables hold character, item and skill stats, and saveGame/loadGame write and read one
 * RecordStore record in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{
  /**
   * Shared random source for encounters, wandering directions, item drops, damage spread, fleeing
   * and the title sky height.
   */
  public Random random = new Random();
  /**
   * Every text draw and every width measurement in wrapText and the right-aligned labels use this
   * font, so changing it also changes where text wraps.
   */
  public static final Font FONT = Font.getFont(Font.FACE_SYSTEM, 
    Font.STYLE_BOLD, Font.SIZE_SMALL);
  /**
   * Selects what updateGame, paint and keyPressed do. Values used here: 0 free map walking, 1
   * script running behind a loading splash, 2 speaker dialog, 3 message box, 4 scripted walk, 5
   * choice menu, 6 battle gauges, 7 camera pan, 8 loading a save, 9 and 10 title screen, 12 intro
   * story, 13 startup splash, 14 to 18 game and system menus, 19 to 25, 27, 28 and 33 to 35 battle
   * steps, 26 game over, 29 to 32 and 36 menu screens, 39 shop.
   */
  public int state;
  /**
   * Wrapped at 20 pixels per character into vertical columns when the title screen's fourth entry
   * is chosen.
   */
  public String aboutText = 
"\u53d1\u884c\uff1a\n\u793a\u4f8b\u53d1\u884c\n\n\u5ba2\u670d\u65b9\u5f0f\uff1a\n000-00000000\nservice@publisher.example";
  /**
   * Wrapped into columns both for the intro before a new game (state 12) and for the title
   * screen's third entry (state 10).
   */
  public String storyText = 
"\u5728\u5f53\u5e74\u5546\u5468\u4e4b\u6218\u540e\uff0c\u5468\u76f8\u59dc\u5b50\u7259\u5949\u5176\u5e08\u5143\u59cb\u5929\u5c0a\u4e4b\u547d\u5c06\u5546\u5468\u4e24\u671d\u6218\u6b7b\u4e4b\u5c06\u58eb\u9010\u4e00\u5c01\u795e\uff0c\u6240\u7528\u7684\u5b9d\u7269\u5c31\u662f\u201c\u5c01\u795e\u699c\u201d\u3002\u53ef\u662f\u59dc\u5b50\u7259\u5c01\u795e\u4e4b\u540e\u6b64\u5b9d\u7269\u5c31\u4e0d\u77e5\u53bb\u5411\u3002\u65f6\u81f3\u5468\u5e73\u738b\u7ee7\u4f4d\uff0c\u4e1c\u8fc1\u90fd\u4e8e\u6d1b\u9091\uff0c\u5468\u5ba4\u8870\u5fae\uff0c\u5404\u8bf8\u4faf\u56fd\u5206\u7acb\uff0c\u4ee5\u5f3a\u5e76\u5f31\u3002\u5176\u4e2d\u9f50\uff0c\u695a\uff0c\u664b\uff0c\u79e6\u56fd\u529b\u8f83\u5f3a\u3002\u4e16\u4eba\u4f20\u8bf4\uff0c\u5f97\u5230\u5468\u521d\u59dc\u5b50\u7259\u5c01\u795e\u6240\u7528\u7684\u201c\u5c01\u795e\u699c\u201d\u5c31\u80fd\u79f0\u9738\u4e2d\u539f\uff0c\u7acb\u9f0e\u4ee3\u5468\u3002\u9042\u5404\u56fd\u7eb7\u7eb7\u6d3e\u4eba\u5bfb\u6b64\u5b9d\u7269\uff0c\u4ee5\u6c42\u4e00\u7edf\u3002\n\n\n\u65f6\u81f3\u5468\u4e0e\u90d1\u53d1\u751f\u77db\u76fe\uff0c\u4e3a\u4e86\u9632\u6b62\u77db\u76fe\u5347\u7ea7\uff0c\u53cc\u65b9\u4e92\u6d3e\u4eba\u8d28\u6765\u89e3\u51b3\u6b64\u6b21\u5371\u673a\u3002\u800c\u5468\u5ba4\u6d3e\u53bb\u90d1\u505a\u4eba\u8d28\u7684\u662f\u5468\u5e73\u738b\u4e4b\u5b50\u72d0\u3002\u72d0\u5728\u90d1\u56fd\u505a\u4eba\u8d28\u671f\u95f4\u83ab\u540d\u66b4\u75c5\u800c\u4ea1\uff0c\u72d0\u597d\u53cb\u4f2f\u543e\u8ba4\u4e3a\u662f\u90d1\u5e84\u516c\u6697\u4e2d\u6d3e\u4eba\u6bd2\u6b7b\u4e86\u72d0\uff0c\u4f46\u82e6\u4e8e\u6ca1\u6709\u8bc1\u636e\u4e5f\u53ea\u597d\u4e0d\u4e86\u4e86\u77e5\uff0c\u72d0\u6709\u4e24\u5b50\u5206\u522b\u4e3a\u6797\uff0c\u98ce\u3002\u5468\u5e73\u738b\u6b7b\uff0c\u72d0\u4e4b\u5b50\u6797\u56de\u5468\u90fd\u505a\u4e86\u56fd\u541b\uff0c\u53f2\u79f0\u5468\u6052\u738b\u3002\u6052\u738b\u7ee7\u4f4d\u540e\u4fbf\u7387\u9886\u8521\u3001\u536b\u3001\u9648\u4e09\u56fd\u4e4b\u5e08\u4f10\u90d1\uff0c\u4f2f\u543e\u6df1\u77e5\u90d1\u56fd\u4e0d\u53ef\u4e45\u7559\uff0c\u9042\u5e26\u72d0\u4e4b\u5b50\u98ce\u4e0e\u5bb6\u4eba\u6f5c\u9003\u51fa\u90d1\uff0c\u4e0d\u60f3\u9014\u4e2d\u88ab\u90d1\u5e84\u516c\u7387\u5175\u52ab\u6740\uff0c\u4f2f\u543e\u5192\u6b7b\u6551\u51fa\u98ce\uff0c\u53ef\u662f\u5176\u5bb6\u4eba\u5c3d\u7686\u88ab\u6740\u3002\u9003\u51fa\u90d1\u540e\u4f2f\u543e\u5c31\u5c06\u98ce\u5e26\u81f3\u65b9\u57ce\u5c71\uff0c\u6388\u5176\u9053\u6cd5\u6b66\u672f\uff0c\u5e76\u544a\u8bc9\u98ce\u5176\u7236\u4e4b\u6b7b\u975e\u5e38\u8e4a\u8df7\uff0c\u5f88\u6709\u53ef\u80fd\u662f\u90d1\u5e84\u516c\u6240\u4e3a\uff0c\u5e0c\u671b\u98ce\u957f\u5927\u4ee5\u540e\u80fd\u591f\u51ed\u501f\u81ea\u5df1\u7684\u529b\u91cf\u5f7b\u67e5\u6b64\u4e8b\u3002\n\n\n\u5728\u65b9\u57ce\u5c71\u8fc7\u4e86\u5341\u516b\u5e74\uff0c\u4f2f\u543e\u4e5f\u542c\u8bf4\u4e86\u6d41\u4f20\u7684\u5173\u4e8e\u201c\u5c01\u795e\u699c\u201d\u7684\u4f20\u8a00\uff0c\u4ed6\u51b3\u5b9a\u8ba9\u98ce\u4e0b\u5c71\u53bb\u5bfb\u627e\u201c\u5c01\u795e\u699c\u201d\uff0c\u8fd9\u6837\u65e2\u53ef\u4ee5\u8ba9\u98ce\u56de\u5230\u5c18\u4e16\u5f97\u5230\u5386\u7ec3\uff0c\u800c\u4e14\u5982\u679c\u771f\u7684\u627e\u5230\u201c\u5c01\u795e\u699c\u201d\u8fd8\u53ef\u4ee5\u632f\u5174\u5468\u5ba4\uff0c\u7ed3\u675f\u8bf8\u4faf\u4e89\u9738\u53ca\u201c\u793c\u4e50\u5f81\u4f10\u81ea\u8bf8\u4faf\u51fa\u201d\u7684\u5c40\u9762\u3002";
  
  /**
   * Lines produced by wrapText in mode 1; paint draws each element as one vertical column of
   * characters spaced 20 pixels apart.
   */
  public String[] scrollLines;
  
  /**
   * Pixel counter for the scrolling columns; it grows by one per paint, moving every column one
   * pixel to the right.
   */
  public int scrollPos;
  public String packName;
  public String currentScript;
  /**
   * Script name written to saves; loadGame replays this script with loadedFromSave set.
   */
  public String savedScript;
  /**
   * True while a script from a save is being replayed; commands '0', '3' and '>' then keep the
   * saved hero position, scroll and facing. updateGame clears it when that script runs out.
   */
  public boolean loadedFromSave;
  public int money;
  /**
   * Script variable names. A name in a command is matched by suffix and the last match wins, so
   * "gs" selects index 1 even though it also ends with "s".
   */
  public final String[] varNames = { "s", "gs", "select" };
  
  /**
   * Indexed directly by number from script commands 'm' and 'l'; saveGame does not write these.
   */
  public int[] scriptVars = new int[50];
  
  /**
   * The three values named by varNames; conditions, choices and random rolls read and write them,
   * and saves keep them.
   */
  public int[] gameVars = new int[3];
  /**
   * Cut into 29x29 frames; drawOffscreenArrows picks frame 1, 3, 5 or 7 by which quadrant the
   * target lies in.
   */
  public Sprite arrowSprite;
  /**
   * State to return to when a message box (3 or 21) or the item target list (32) is closed.
   */
  public int prevState;
  public Image splashImage;
  public Image[] loadingFrames;
  public String[] messageLines;
  public boolean screenBlack;
  public String mapTitle;
  /**
   * -1 means no speech bubble; 0 means a party member spoke and the bubble goes above the hero; 3
   * or more means actors element speakerIndex - 2 spoke. Example: actor 1 gives 3, and paint draws
   * its bubble using elementAt(1).
   */
  public int speakerIndex;
  /**
   * Two bubble images; paint picks one at random on every frame, so the bubble flickers.
   */
  public Image[] sayImages = new Image[2];
  public static Image[] speedImages = new Image[1];
  public int threeCharWidth;
  public Image portrait;
  /**
   * Box behind dialog, message and choice overlays; paint waits for its animationDone before
   * drawing text, and keyPressed ignores keys until then.
   */
  public SelectMenu dialogMenu;
  public String speakerName;
  public String[] dialogLines;
  /**
   * Index of the first of the three dialog lines on screen; each key press in state 2 moves it
   * forward by 3.
   */
  public int dialogLine;
  public String taskText;
  public int walkDir;
  /**
   * Number of update frames a scripted walk lasts; updateMovement counts walkCounter up to it.
   */
  public int walkSteps;
  public int walkCounter;
  public int walkActor;
  /**
   * Index into gameVars that receives the cursor of the choice menu opened by command '7'.
   */
  public int choiceVar;
  /**
   * Pixel position of the tile marked by command ':'; the negative values produced by
   * setTarget(-1, -1) turn the off-screen arrow off.
   */
  public int targetX;
  public int targetY;
  public int skillListPos;
  public SelectMenu skillMenu;
  public int skillId;
  /**
   * One entry per target: index 0 for single-target actions, index i for the i-th enemy or party
   * member when an action hits all. The three entries match the three battle positions.
   */
  public int[] damageValues = new int[3];
  public Image[] magicFrames;
  /**
   * Per-skill animation counters used by paint in state 28; their count and starting values are
   * chosen when the skill is confirmed in state 22.
   */
  public int[] magicAnim;
  /**
   * Keeps state 25 from computing rewards more than once for the same battle.
   */
  public boolean rewardsGiven;
  /**
   * Next reward message to show from scriptLines while state 25 runs.
   */
  public int rewardIndex;
  public Image gameOverImage;
  public Image hpPanelImage;
  public SelectMenu battleMenu;
  /**
   * Monster ids for random encounters, set by script command 'e'.
   */
  public int[] encounterMonsters;
  /**
   * Monster ids for the next scripted battle from command 'D'; cleared once startBattle has built
   * the enemies.
   */
  public int[] scriptedMonsters;
  public boolean encountersEnabled;
  public int encounterMinSteps;
  public int encounterRate;
  /**
   * Steps taken since the current map was loaded or the last battle started; encounters can only
   * happen once it passes encounterMinSteps.
   */
  public int stepCount;
  /**
   * Up to three opponents, each drawn at ENEMY_X/ENEMY_Y with its own index.
   */
  public Fighter[] enemies;
  /**
   * Script to load after a scripted battle's rewards; while it is non-null, fleeing is refused.
   */
  public String afterBattleScript;
  /**
   * usingSkill, targetAll, restoreMp and usingItem describe the pending battle action, and
   * drawBattleEffects reads them to decide how damageValues are applied.
   */
  public boolean usingSkill;
  public boolean targetAll;
  public boolean restoreMp;
  public boolean usingItem;
  /**
   * When true, the current action aims at party members (healing skills or items) rather than
   * enemies.
   */
  public boolean targetParty;
  /**
   * True while a party member acts; drawBattleEffects uses it to choose between hitting or healing
   * by the party and an enemy hitting a member.
   */
  public boolean playerTurn;
  /**
   * Index of the acting fighter, into enemies when playerTurn is false and into party otherwise.
   */
  public int actorIndex;
  public int targetIndex;
  /**
   * Pixel offsets that make an attacker lunge toward its target; the step values are added or
   * subtracted once per frame in states 19 and 23.
   */
  public int attackOffsetX;
  public int attackStepX;
  public int attackOffsetY;
  public int attackStepY;
  /**
   * Frame counter shared by the attack animations (19, 23) and the floating numbers (24); each
   * path sets it back to 0 when it finishes.
   */
  public int animTick;
  public Image battleBackground;
  public Image cursorImage;
  public Image defendImage;
  /**
   * Turn gauges. A fighter acts when its gauge equals its attackSpeed, and filling is clamped to
   * that value so the equality test is always reached.
   */
  public int[] enemyGauge = new int[3];
  
  public int[] partyGauge = new int[3];
  /**
   * Screen anchor points for enemy slots 0 to 2 and party slots 0 to 2, indexed the same way as
   * enemies and party.
   */
  public static final int[] ENEMY_X = { 48, 24, 102 };
  public static final int[] ENEMY_Y = { 73, 126, 85 };
  public static final int[] PARTY_X = { 66, 123, 170 };
  public static final int[] PARTY_Y = { 234, 219, 178 };
  public Vector quests = new Vector(10);
  /**
   * Direction 0 to 3 of a script camera pan, its length in pixels, and how far it has gone so far.
   */
  public int scrollDir;
  public int scrollDistance;
  public int scrolled;
  public boolean musicOn = true;
  public MusicPlayer music;
  public String musicName = "";
  /**
   * Set while a direction key is held and cleared in keyReleased; handleMoveKeys tries one step
   * per frame for each flag that is set.
   */
  public boolean moveLeftHeld;
  public boolean moveRightHeld;
  public boolean moveUpHeld;
  public boolean moveDownHeld;
  /**
   * Decompressed tables. Each starts with a two-byte count followed by fixed-size records of
   * 16-bit values, which getCharacterStat, getItemStat and getSkillStat read.
   */
  public static byte[] characterData;
  public static byte[] itemData;
  public static byte[] skillData;
  public Sprite tileSprite;
  /**
   * Layout: four header bytes (width, height, tile width, tile height), then two bytes per cell
   * (layer 0, layer 1) in row order, then the exit list. A positive layer-0 byte marks a walkable
   * cell; the absolute value of either layer is a tile frame plus one, with 0 meaning empty.
   */
  public byte[] mapData;
  public int mapWidth;
  public int mapHeight;
  public int tileWidth;
  public int tileHeight;
  /**
   * Read cursor into mapData, used only while loadMap parses the header and the exits.
   */
  public int mapReadPos;
  /**
   * Cell indexes (col + row * mapWidth) whose matching exitScripts entry is loaded when the hero's
   * centre reaches them.
   */
  public int[] exitTiles;
  public String[] exitScripts;
  /**
   * View offset in pixels: 0 at the map's top-left and negative as the view moves right or down,
   * so a map pixel equals a screen pixel minus this value.
   */
  public int scrollX;
  public int scrollY;
  /**
   * Packs stay fixed for common assets, while mapPack is replaced by command 'M', by the title
   * reset and by loading a save.
   */
  public static ResourcePack commonPack = new ResourcePack("/co.pak");
  public static ResourcePack mapPack = new ResourcePack("/ma.pak");
  public Mid midlet;
  /**
   * Lines of the running script; updateGame executes them while the vector is non-empty, and state
   * 25 reuses it as a queue of reward messages.
   */
  public Vector scriptLines = new Vector(90);
  /**
   * Index of the next script line to run.
   */
  public int scriptPos;
  public static String[] skillNames;
  public static String[] skillDescriptions;
  public static String[] characterNames;
  public static String[] characterDescriptions;
  public static String[] itemNames;
  public static String[] itemDescriptions;
  /**
   * Party members in battle order; their index also selects PARTY_X/PARTY_Y, partyGauge and the HP
   * panel slot.
   */
  public Vector party = new Vector(3);
  /**
   * Map actors, with element 0 treated as the hero. The hero's posX/posY are screen coordinates;
   * other actors hold map coordinates and are drawn with offsetX/offsetY set to the scroll.
   */
  public Vector actors = new Vector(20);
  /**
   * Reused arrays: nine title-screen images, or six game-menu highlight images while the game menu
   * is open.
   */
  public Image[] menuImages = new Image[9];
  public Image[] titleFonts = new Image[5];
  public Image[] menuBackImages;
  public SelectMenu infoMenu;
  public SelectMenu listMenu;
  public String scrollingText;
  public int scrollingTextX;
  /**
   * Party member shown on the status, equipment and skill screens and on the battle status screen.
   */
  public int memberIndex;
  public int titleTick;
  /**
   * How far the title doors have slid apart; grows by 4 per paint until it reaches 164.
   */
  public int doorOffset;
  public int skyY;
  public int titleCursor;
  /**
   * Counts paints after the doors have opened; keys work from 15, and the five menu entries appear
   * as it passes 15 to 19.
   */
  public int titleStage;
  public boolean[] titleItemShown = new boolean[5];
  /**
   * Cursor anchor points for the six game-menu entries, handed to SelectMenu.
   */
  public int[][] gameMenuPositions = { { 109, 42 }, { 156, 129 }, 
    { 153, 238 }, { 72, 213 }, { 23, 128 }, { 23, 16 } };
  public Image[] systemMenuImages;
  public SelectMenu gameMenu;
  public SelectMenu systemMenu;
  /**
   * Stock of each item, indexed by item id; its length comes from the item table's leading count.
   */
  public static int[] itemCounts;
  
  /**
   * Loads the shared images and the three data tables, sizes the name and description arrays from
   * each table's count, then starts the game thread in the startup splash state 13. The tables
   * must be ready before any Fighter or menu reads names or stats.
   */
  public GameCanvas(Mid mid)
  {
    setFullScreenMode(true);
    midlet = mid;
    
    sayImages[0] = commonPack.getImage("/say1.png");
    sayImages[1] = commonPack.getImage("/say2.png");
    speedImages[0] = loadImage("/ui/spd.png");
    arrowSprite = new Sprite(commonPack.getImage("/8arrow.png"), 
      29, 29);
    
    characterData = mapPack.decompressEntry("/g.spr");
    // The first two bytes hold the record count with the first byte high; for example, bytes 0x00
    // and 0x2A give 42 entries.
    int characterCount = characterData[0] << 8 | characterData[1] & 0xFF;
    characterNames = new String[characterCount];
    characterDescriptions = new String[characterCount];
    loadNamePairs("/g.sps", characterCount, characterNames, characterDescriptions);
    
    itemData = mapPack.decompressEntry("/g.arm");
    int itemCount = itemData[0] << 8 | itemData[1] & 0xFF;
    itemNames = new String[itemCount];
    itemDescriptions = new String[itemCount];
    itemCounts = new int[itemCount];
    loadNamePairs("/g.ars", itemCount, itemNames, itemDescriptions);
    
    skillData = mapPack.decompressEntry("/g.ski");
    int skillCount = skillData[0] << 8 | skillData[1] & 0xFF;
    skillNames = new String[skillCount];
    skillDescriptions = new String[skillCount];
    loadNamePairs("/g.sks", skillCount, skillNames, skillDescriptions);
    
    threeCharWidth = FONT.stringWidth("\u554a\u554a\u554a");
    
    splashImage = mapPack.getImage("/mo.png");
    state = 13;
    
    // The thread starts running update and paint at once, so every field the splash needs is set
    // above this line.
    new Thread(this).start();
  }
  
  // Runs the script line at scriptPos; the first character selects the command.
  private void executeCommand()
  {
    // The characters after the command letter are comma-separated fields read with getIntField,
    // getStringField and getBoolField.
    String line = (String) scriptLines.elementAt(scriptPos);
    
    String args = "";
    // Builds the argument text only for the debug print below.
    for (int i = 1; i < line.length(); i++) {
      args = args + line.charAt(i);
    }
    System.out.println("CID:" + (int) line.charAt(0) + "[" + args + "]");
    // Advancing before the dispatch lets commands that replace the script ('6', 'D', ';') set
    // scriptPos themselves without it being bumped again.
    scriptPos++;
    
    switch (line.charAt(0))
    {
    // '0' walks the hero straight to a tile; it is skipped when replaying a save so that the saved
    // position stands.
    case '0': 
      if (!loadedFromSave) {
        walkToTile(getIntField(line, 0), getIntField(line, 1));
      }
      break;
    case '1': 
      speakerName = getStringField(line, 0);
      // Dialog is wrapped at 112 pixels, and paint shows three of these lines per page.
      dialogLines = wrapText(getStringField(line, 1), 112, 0);
      speakerIndex = -1;
      // Map actors are checked first, by testing whether the speaker label ends with the actor's
      // name; index 0 (the hero) is skipped here.
      for (int i = 1; i < actors.size(); i++)
      {
        Fighter actor = (Fighter) actors.elementAt(i);
        if (speakerName.endsWith(actor.name))
        {
          portrait = loadImage("/hard/" + actor.head + ".png");
          // Adding 2 keeps actor speakers at 3 or more, apart from the 0 used for party speakers;
          // paint subtracts 2 again.
          speakerIndex = i + 2;
          break;
        }
      }
      if (speakerIndex == -1) {
        // Falls back to the party, comparing characterNames[i] for each party position i and
        // loading the portrait with that same index.
        for (int i = 0; i < party.size(); i++) {
          if (speakerName.endsWith(characterNames[i])) {
            portrait = loadImage("/hard/" + i + ".png");
            speakerIndex = 0;
            break;
          }
        }
      }
      dialogMenu = new SelectMenu(4, 0, false);
      state = 2;
      break;
    // '2' returns to the title screen: it drops menus, party, actors and script, resets the title
    // animation counters, and reloads the title images and music.
    case '2': 
      // Clearing scriptLines ends the current script, so updateGame runs no further lines from it.
      scriptLines.removeAllElements();
      scriptPos = 0;
      screenBlack = false;
      gameMenu = null;
      systemMenu = null;
      menuImages = null;
      systemMenuImages = null;
      party.removeAllElements();
      actors.removeAllElements();
      titleItemShown = new boolean[5];
      doorOffset = 0;
      skyY = 0;
      titleStage = 0;
      titleTick = 0;
      splashImage = null;
      System.gc();
      titleCursor = 0;
      mapPack = new ResourcePack("/ma.pak");
      menuImages = new Image[9];
      menuImages[0] = loadImage("/ui/1.png");
      menuImages[1] = loadImage("/ui/2.png");
      menuImages[2] = loadImage("/ui/3.png");
      menuImages[3] = loadImage("/ui/back.png");
      menuImages[4] = loadImage("/ui/bt.png");
      menuImages[5] = loadImage("/ui/left.png");
      menuImages[6] = loadImage("/ui/right.png");
      menuImages[7] = loadImage("/ui/sky.png");
      menuImages[8] = loadImage("/ui/one.png");
      titleFonts = new Image[5];
      musicName = "";
      if (musicOn)
      {
        music.release();
        music = new MusicPlayer("/muzic/4.mid", "audio/midi");
        music.play();
      }
      state = 9;
      break;
    case '3': 
    {
      // '3' loads a map: only the hero survives, and the running script becomes the one that saves
      // record.
      savedScript = currentScript;
      int size = actors.size();
      // Removes element 1 size - 1 times, so every actor after the hero is dropped.
      for (int i = 1; i < size; i++) {
        actors.removeElementAt(1);
      }
      if (!loadedFromSave)
      {
        Fighter hero = (Fighter) actors.elementAt(0);
        hero.posY = 0;
        hero.posX = 0;
        scrollY = 0;
        scrollX = 0;
      }
      loadMap(getStringField(line, 0), getStringField(line, 1));
      // Clears any target arrow left from the previous map.
      setTarget(-1, -1);
      break;
    }
    case '4': 
      showText(getStringField(line, 0), getBoolField(line, 1));
      break;
    case '5': 
      addMoney(getIntField(line, 0), getBoolField(line, 1));
      break;
    // '6' replaces the running script with the named entry; scriptPos is reset after loadScript
    // because the new lines start at 0.
    case '6': 
      scriptLines.removeAllElements();
      currentScript = getStringField(line, 0);
      loadScript(decodeUtf8(mapPack.decompressEntry(getStringField(line, 0))));
      scriptPos = 0;
      break;
    // '7' format: variable name, option count, then the options; the menu's row count is twice the
    // option count.
    case '7': 
    {
      String varName = getStringField(line, 0);
      int count = getIntField(line, 1);
      String[] options = new String[count];
      for (int i = 0; i < count; i++) {
        options[i] = getStringField(line, 2 + i);
      }
      // If no name matches, choiceVar keeps its previous value.
      for (int i = 0; i < varNames.length; i++) {
        if (varName.equals(varNames[i])) {
          choiceVar = i;
        }
      }
      dialogMenu = new SelectMenu(options.length * 2, options, true);
      state = 5;
      break;
    }
    case '8': 
      applyVarCommand(getStringField(line, 0));
      break;
    // '9' is a conditional jump. When the condition is false, lines are skipped up to and past the
    // first 'a' line whose first field is a suffix of this line's second field; when it is true,
    // execution simply continues with the next line.
    case '9': 
      if (!checkVarCondition(getStringField(line, 0)))
      {
        // skip forward to the matching label line
        while (true)
        {
          String next = (String) scriptLines.elementAt(scriptPos);
          if (next.charAt(0) == 'a' && 
            getStringField(line, 1).endsWith(getStringField(next, 0))) {
            scriptPos++;
            break;
          }
          scriptPos++;
        }
      }
      break;
    // ':' marks a tile for the off-screen arrow.
    case ':': 
      setTarget(getIntField(line, 0), getIntField(line, 1));
      break;
    // ';' ends the script: pointing scriptPos past the end makes the next updateGame clear the
    // lines and reset loadedFromSave.
    case ';': 
      state = 0;
      scriptPos = scriptLines.size();
      break;
    // '<' spawns a map actor: field 0 is its type, field 1 a facing letter (D, L, U, anything else
    // meaning right), fields 2 and 3 its tile, then the hero flag, the active flag and the talk
    // script.
    case '<': 
    {
      actors.addElement(new Fighter(getIntField(line, 0), actors.size()));
      int dir;
      if (getStringField(line, 1).endsWith("D")) {
        dir = 0;
      } else if (getStringField(line, 1).endsWith("L")) {
        dir = 1;
      } else if (getStringField(line, 1).endsWith("U")) {
        dir = 2;
      } else {
        dir = 3;
      }
      Fighter actor = (Fighter) actors.elementAt(actors.size() - 1);
      actor.setState(dir);
      actor.posX = getIntField(line, 2) * tileWidth;
      actor.posY = getIntField(line, 3) * tileHeight;
      // Scroll at spawn time; paint refreshes these offsets on every frame.
      actor.offsetX = scrollX;
      actor.offsetY = scrollY;
      Fighter hero = (Fighter) actors.elementAt(0);
      // Turns the hero's screen position into map coordinates so that both rectangles are in the
      // same space.
      int heroX = hero.posX - scrollX;
      int heroY = hero.posY - scrollY;
      // If the new actor would overlap the hero, it is moved one tile further away vertically:
      // down when its top is below the hero's, up otherwise.
      if (rectsOverlap(actor.posX, actor.posY, actor.spriteWidth, actor.spriteHeight, 
        heroX, heroY, hero.spriteWidth, hero.spriteHeight))
      {
        if (actor.posY > heroY) {
          actor.posY = (getIntField(line, 3) + 1) * tileHeight;
        } else {
          actor.posY = (getIntField(line, 3) - 1) * tileHeight;
        }
      }
      actor.isHero = getBoolField(line, 4);
      actor.active = getBoolField(line, 5);
      actor.script = getStringField(line, 6);
      break;
    }
    // '=' pans the camera: field 0 is the direction, field 1 the length in tiles (multiplied by
    // tileWidth in every direction). Each case clamps the length so the view stops at the map
    // edge, rounding down to a multiple of 4.
    case '=': 
      scrollDir = getIntField(line, 0);
      scrollDistance = getIntField(line, 1) * tileWidth;
      switch (scrollDir) {
      case 0: 
        if (scrollY + scrollDistance > 0) {
          // Example: scrollY -30 and a 48-pixel pan give -30 + 48 = 18 > 0, so the pan shrinks to
          // 30 / 4 * 4 = 28.
          scrollDistance = -scrollY / 4 * 4;
        }
        break;
      case 1: 
        if (scrollX + scrollDistance > 0) {
          scrollDistance = -scrollX / 4 * 4;
        }
        break;
      case 2: 
        // 320 is the screen height, so the lowest allowed scrollY is minus (map height in pixels -
        // 320).
        if (scrollY - scrollDistance < -(mapHeight * tileHeight - 320)) {
          scrollDistance = (mapHeight * tileHeight - 320 + scrollY) / 4 * 4;
        }
        break;
      case 3: 
        if (scrollX - scrollDistance < -(mapWidth * tileWidth - 240)) {
          scrollDistance = (mapWidth * tileWidth - 240 + scrollX) / 4 * 4;
        }
        break;
      default: 
        break;
      }
      scrolled = 0;
      state = 7;
      break;
    // '>' turns the hero to face D, L, U or R, except while a save is being replayed.
    case '>': 
      if (!loadedFromSave) {
        if (getStringField(line, 0).endsWith("D")) {
          ((Fighter) actors.elementAt(0)).setState(0);
          break;
        }
        if (getStringField(line, 0).endsWith("L")) {
          ((Fighter) actors.elementAt(0)).setState(1);
          break;
        }
        if (getStringField(line, 0).endsWith("U")) {
          ((Fighter) actors.elementAt(0)).setState(2);
          break;
        }
        if (getStringField(line, 0).endsWith("R")) {
          ((Fighter) actors.elementAt(0)).setState(3);
        }
      }
      break;
    // '?' restores every party member's HP and MP to maximum and shows a fixed message.
    case '?': 
      for (int i = 0; i < party.size(); i++)
      {
        ((Fighter) party.elementAt(i)).hp = ((Fighter) party.elementAt(i)).maxHp;
        ((Fighter) party.elementAt(i)).mp = ((Fighter) party.elementAt(i)).maxMp;
      }
      showText("\u4f53\u529b\uff0c\u5185\u529b\u5168\u6ee1", false);
      break;
    // '@' removes the actor at the given index; later actors shift down by one.
    case '@': 
      actors.removeElementAt(getIntField(line, 0));
      break;
    case 'A': 
    {
      Fighter actor = (Fighter) actors.elementAt(getIntField(line, 0));
      if (getStringField(line, 1).endsWith("U")) {
        actor.setState(2);
      }
      if (getStringField(line, 1).endsWith("D")) {
        actor.setState(0);
      }
      if (getStringField(line, 1).endsWith("L")) {
        actor.setState(1);
      }
      if (getStringField(line, 1).endsWith("R")) {
        actor.setState(3);
      }
      break;
    }
    // 'B' is a scripted walk for the actor at a given index: walkSteps is the walk length in
    // pixels divided by the actor's speed. Example: 3 tiles of 16 pixels at speed 4 give 12
    // frames. tileWidth is used for every direction.
    case 'B': 
    {
      walkActor = getIntField(line, 0);
      Fighter actor = (Fighter) actors.elementAt(walkActor);
      if (getStringField(line, 1).endsWith("U")) {
        walkDir = 2;
      }
      if (getStringField(line, 1).endsWith("D")) {
        walkDir = 0;
      }
      if (getStringField(line, 1).endsWith("L")) {
        walkDir = 1;
      }
      if (getStringField(line, 1).endsWith("R")) {
        walkDir = 3;
      }
      walkSteps = getIntField(line, 2) * tileWidth / actor.speed;
      state = 4;
      break;
    }
    // 'D' starts a scripted battle: field 0 is the monster count, then that many ids, then the
    // script to run after winning. The current script is dropped before the battle starts.
    case 'D': 
      scriptedMonsters = new int[getIntField(line, 0)];
      for (int i = 0; i < scriptedMonsters.length; i++) {
        scriptedMonsters[i] = getIntField(line, i + 1);
      }
      scriptLines.removeAllElements();
      scriptPos = 0;
      startBattle(1, getStringField(line, 1 + scriptedMonsters.length));
      break;
    // 'H' shows the map title and the loading splash; state 1 keeps running the script one line
    // per frame under the progress animation until 'I' switches to state 0.
    case 'H': 
      encounterMinSteps = 0;
      encountersEnabled = false;
      mapTitle = getStringField(line, 0);
      splashImage = commonPack.getImage("/logo.png");
      loadingFrames = new Image[3];
      loadingFrames[0] = commonPack.getImage("/0.png");
      loadingFrames[1] = commonPack.getImage("/1.png");
      loadingFrames[2] = commonPack.getImage("/2.png");
      state = 1;
      break;
    case 'I': 
      state = 0;
      break;
    // 'L' gives a new talk script to the first non-hero actor whose name ends with field 0.
    case 'L': 
      for (int i = 1; i < actors.size(); i++)
      {
        Fighter actor = (Fighter) actors.elementAt(i);
        if (actor.name.endsWith(getStringField(line, 0)))
        {
          actor.script = getStringField(line, 1);
          break;
        }
      }
      break;
    // 'M' switches the map pack; later decompressEntry and getImage calls read from it, and saves
    // record its name.
    case 'M': 
      packName = getStringField(line, 0);
      mapPack = new ResourcePack(packName);
      break;
    // Skill ids are stored plus one so that 0 marks an empty slot; if no slot is free the skill is
    // not stored, but the message is still shown when field 2 asks for it.
    case 'N': 
    {
      Fighter member = (Fighter) party.elementAt(getIntField(line, 0));
      for (int i = 0; i < member.skillIds.length; i++) {
        if (member.skillIds[i] == 0) {
          member.skillIds[i] = getIntField(line, 1) + 1;
          break;
        }
      }
      if (getBoolField(line, 2)) {
        showText(member.name + "\u5b66\u4f1a\u4e86" + skillNames[getIntField(line, 1)], false);
      }
      break;
    }
    case 'O': 
      addItem(getIntField(line, 0), getIntField(line, 1), getBoolField(line, 2));
      break;
    // 'T' changes the music. If the same name is already set the method returns; when music is
    // off, only the name is stored, so turning music on later in state 17 plays it.
    case 'T': 
      if (musicName.endsWith(getStringField(line, 0))) {
        return;
      }
      musicName = getStringField(line, 0);
      if (musicOn)
      {
        if (music != null)
        {
          music.release();
          music = null;
        }
        music = new MusicPlayer(musicName, "audio/midi");
        music.play();
      }
      break;
    case 'U': 
      saveGame();
      break;
    case 'V': 
      screenBlack = getBoolField(line, 0);
      break;
    case 'X': 
      for (int i = 1; i < actors.size(); i++)
      {
        if (((Fighter) actors.elementAt(i)).name.endsWith(getStringField(line, 0)))
        {
          actors.removeElementAt(i);
          break;
        }
      }
      break;
    // 'Y' is like 'B' but finds the actor by name, with the hero included in the search.
    case 'Y': 
    {
      Fighter actor = null;
      for (int i = 0; i < actors.size(); i++)
      {
        actor = (Fighter) actors.elementAt(i);
        if (getStringField(line, 0).endsWith(actor.name))
        {
          walkActor = i;
          break;
        }
      }
      if (getStringField(line, 1).endsWith("U")) {
        walkDir = 2;
      }
      if (getStringField(line, 1).endsWith("D")) {
        walkDir = 0;
      }
      if (getStringField(line, 1).endsWith("L")) {
        walkDir = 1;
      }
      if (getStringField(line, 1).endsWith("R")) {
        walkDir = 3;
      }
      walkSteps = getIntField(line, 2) * tileWidth / actor.speed;
      state = 4;
      break;
    }
    // '[' stores a random value from 0 to n - 1 in the named game variable, where n is field 1.
    case '[': 
      for (int i = 0; i < varNames.length; i++) {
        if (getStringField(line, 0).equals(varNames[i])) {
          gameVars[i] = Math.abs(random.nextInt()) % getIntField(line, 1);
          break;
        }
      }
      break;
    // ']' levels party member field 0 up field 1 times, filling exp to expToNext before each
    // levelUp.
    case ']': 
      for (int i = 0; i < getIntField(line, 1); i++)
      {
        Fighter member = (Fighter) party.elementAt(getIntField(line, 0));
        member.exp = member.expToNext;
        member.levelUp();
      }
      break;
    // '_' switches music off until the music prompt (state 17) turns it back on.
    case '_': 
      if (musicOn)
      {
        music.release();
        music = null;
        musicOn = false;
      }
      break;
    // 'd': with field 1 true, the character joins the party and the map actor with the same
    // growthType is removed; with false, the first party member of that type leaves.
    case 'd': 
      if (getBoolField(line, 1))
      {
        party.addElement(new Fighter(getIntField(line, 0), party.size()));
        for (int i = 0; i < actors.size(); i++)
        {
          if (((Fighter) actors.elementAt(i)).growthType == getIntField(line, 0))
          {
            actors.removeElementAt(i);
            break;
          }
        }
        break;
      }
      for (int i = 0; i < party.size(); i++)
      {
        if (getIntField(line, 0) == ((Fighter) party.elementAt(i)).growthType)
        {
          party.removeElementAt(i);
          break;
        }
      }
      break;
    // 'e' sets the encounter monster list: field 0 is the count, then the ids.
    case 'e': 
      encounterMonsters = new int[getIntField(line, 0)];
      for (int i = 0; i < getIntField(line, 0); i++) {
        encounterMonsters[i] = getIntField(line, 1 + i);
      }
      break;
    // 'f': field 0 enables encounters, field 1 is the number of steps before they can happen, and
    // field 2 the percent chance per step after that.
    case 'f': 
      encountersEnabled = getBoolField(line, 0);
      encounterMinSteps = getIntField(line, 1);
      encounterRate = getIntField(line, 2);
      break;
    // 'l' copies scriptVars[field 1] into the game variable named by field 2.
    case 'l': 
      for (int i = 0; i < varNames.length; i++) {
        if (getStringField(line, 2).equals(varNames[i])) {
          gameVars[i] = scriptVars[getIntField(line, 1)];
          break;
        }
      }
      break;
    case 'm': 
      scriptVars[getIntField(line, 1)] = getIntField(line, 2);
      break;
    // 'o' updates the quest list: the placeholder entry is dropped first, an entry with the same
    // id is replaced, a text ending in "null" only deletes, and the placeholder is added again
    // when the list ends up empty.
    case 'o': 
    {
      if ((quests.size() > 0) && 
        ((Entry) quests.elementAt(0)).description.endsWith("\u6682\u65f6\u6ca1\u6709\u4efb\u52a1")) {
        quests.removeAllElements();
      }
      String title = getStringField(line, 0);
      String text = getStringField(line, 1);
      int questId = getIntField(line, 2);
      for (int i = 0; i < quests.size(); i++) {
        if (((Entry) quests.elementAt(i)).value == questId) {
          quests.removeElementAt(i);
        }
      }
      if (!text.endsWith("null")) {
        quests.addElement(new Entry(title, text, questId));
      }
      if (quests.size() == 0) {
        quests.addElement(new Entry("\u6682\u65f6\u6ca1\u6709\u4efb\u52a1", "\u6682\u65f6\u6ca1\u6709\u4efb\u52a1", 0));
      }
      break;
    }
    case 'r': 
      taskText = getStringField(line, 0);
      showText(taskText, false);
      break;
    // 'u' opens the shop: a count of 0 lists owned items for selling (mode 7); otherwise the given
    // ids are offered for buying (mode 6).
    case 'u': 
      if (getIntField(line, 0) == 0)
      {
        listMenu = new SelectMenu(10, getOwnedItemIds(), true, 7);
      }
      else
      {
        int[] shopItems = new int[getIntField(line, 0)];
        for (int i = 0; i < shopItems.length; i++) {
          shopItems[i] = getIntField(line, i + 1);
        }
        listMenu = new SelectMenu(10, shopItems, true, 6);
      }
      // Only the buy list starts with a scrolling description.
      if ((listMenu.mode == 6) && (listMenu.itemIds[0] != -1))
      {
        scrollingTextX = 240;
        scrollingText = itemDescriptions[listMenu.itemIds[listMenu.cursor]];
      }
      menuBackImages = new Image[1];
      menuBackImages[0] = loadImage("/ui/menuback.png");
      state = 39;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Adds count to the stock of item id without clamping, and can announce the gain.
   */
  private void addItem(int item, int count, boolean notify) {
    itemCounts[item] += count;
    if (notify) {
      showText("\u5f97\u5230" + itemNames[item] + count + "\u4e2a", false);
    }
  }
  
  /**
   * Negative amounts subtract; the message then shows the absolute value with different wording.
   */
  private void addMoney(int amount, boolean notify)
  {
    money += amount;
    if (notify)
    {
      if (amount >= 0) {
        showText("\u5f97\u5230" + amount + "\u5e03\u5e01", false);
      } else {
        showText("\u5931\u53bb" + Math.abs(amount) + "\u5e03\u5e01", false);
      }
    }
  }
  
  /**
   * Converts a tile to the pixel target for the off-screen arrow; (-1, -1) gives negative values
   * that hide it.
   */
  private void setTarget(int tileX, int tileY) {
    targetX = tileX * tileWidth;
    targetY = tileY * tileHeight;
  }
  
  /**
   * Opens the map message box (state 3) over the current state and stores that state in prevState.
   * Text is wrapped at 172 pixels and the box's row count is the line count rounded up to an even
   * number; for example, 3 lines give 4 rows.
   */
  private void showText(String text, boolean black) {
    prevState = state;
    screenBlack = black;
    messageLines = wrapText(text, 172, 0);
    if (messageLines.length % 2 == 0) {
      dialogMenu = new SelectMenu(messageLines.length, 
        messageLines.length >> 1, true);
    } else {
      dialogMenu = new SelectMenu(messageLines.length + 1, 
        messageLines.length + 1 >> 1, true);
    }
    state = 3;
  }
  
  private void showOptions(String text) {
    prevState = state;
    messageLines = wrapText(text, 172, 0);
    dialogMenu = new SelectMenu(messageLines.length * 2, 
      messageLines.length, true);
    state = 21;
  }
  
  // Applies "name+n", "name-n" or "name=n" to a game variable.
  private void applyVarCommand(String command) {
    // Operators are searched in the order '+', '-', '=', and the first one found splits the name
    // from the number. So "s=-3" splits at '-', the name "s=" matches no variable, and nothing
    // changes.
    String name = "";
    String number = "";
    int opIndex = command.indexOf('+');
    String operator;
    int value;
    if (opIndex == -1)
    {
      int minusIndex = command.indexOf('-');
      if (minusIndex == -1)
      {
        int equalsIndex = command.indexOf('=');
        for (int i = 0; i < equalsIndex; i++) {
          name = name + command.charAt(i);
        }
        operator = "" + command.charAt(equalsIndex);
        for (int i = equalsIndex + 1; i < command.length(); i++) {
          number = number + command.charAt(i);
        }
        value = Integer.parseInt(number);
      }
      else
      {
        for (int i = 0; i < minusIndex; i++) {
          name = name + command.charAt(i);
        }
        operator = "" + command.charAt(minusIndex);
        for (int i = minusIndex + 1; i < command.length(); i++) {
          number = number + command.charAt(i);
        }
        value = Integer.parseInt(number);
      }
    }
    else
    {
      for (int i = 0; i < opIndex; i++) {
        name = name + command.charAt(i);
      }
      operator = "" + command.charAt(opIndex);
      for (int i = opIndex + 1; i < command.length(); i++) {
        number = number + command.charAt(i);
      }
      value = Integer.parseInt(number);
    }
    
    // The last matching variable wins: "gs" matches both "s" and "gs" and ends on index 1.
    int varIndex = -1;
    int opType = -1;
    String[] operators = { "+", "-", "=" };
    for (int i = 0; i < varNames.length; i++) {
      if (name.endsWith(varNames[i])) {
        varIndex = i;
      }
    }
    if (varIndex == -1) {
      return;
    }
    for (int i = 0; i < operators.length; i++) {
      if (operator.endsWith(operators[i])) {
        opType = i;
      }
    }
    if (opType == -1) {
      return;
    }
    switch (opType) {
    case 0: 
      gameVars[varIndex] += value;
      break;
    case 1: 
      gameVars[varIndex] -= value;
      break;
    case 2: 
      gameVars[varIndex] = value;
      break;
    default: 
      break;
    }
  }
  
  // Evaluates "name>n", "name<n" or "name=n" against a game variable.
  private boolean checkVarCondition(String condition) {
    // Parsed the same way as applyVarCommand, searching '>' then '<' then '='; an unknown name or
    // operator makes the condition false, so command '9' jumps.
    String name = "";
    String number = "";
    int opIndex = condition.indexOf('>');
    String operator;
    int value;
    if (opIndex == -1)
    {
      int lessIndex = condition.indexOf('<');
      if (lessIndex == -1)
      {
        int equalsIndex = condition.indexOf('=');
        for (int i = 0; i < equalsIndex; i++) {
          name = name + condition.charAt(i);
        }
        operator = "" + condition.charAt(equalsIndex);
        for (int i = equalsIndex + 1; i < condition.length(); i++) {
          number = number + condition.charAt(i);
        }
        value = Integer.parseInt(number);
      }
      else
      {
        for (int i = 0; i < lessIndex; i++) {
          name = name + condition.charAt(i);
        }
        operator = "" + condition.charAt(lessIndex);
        for (int i = lessIndex + 1; i < condition.length(); i++) {
          number = number + condition.charAt(i);
        }
        value = Integer.parseInt(number);
      }
    }
    else
    {
      for (int i = 0; i < opIndex; i++) {
        name = name + condition.charAt(i);
      }
      operator = "" + condition.charAt(opIndex);
      for (int i = opIndex + 1; i < condition.length(); i++) {
        number = number + condition.charAt(i);
      }
      value = Integer.parseInt(number);
    }
    
    int varIndex = -1;
    int opType = -1;
    String[] operators = { ">", "<", "=" };
    for (int i = 0; i < varNames.length; i++) {
      if (name.endsWith(varNames[i])) {
        varIndex = i;
      }
    }
    if (varIndex == -1) {
      return false;
    }
    for (int i = 0; i < operators.length; i++) {
      if (operator.endsWith(operators[i])) {
        opType = i;
      }
    }
    if (opType == -1) {
      return false;
    }
    switch (opType) {
    case 0: 
      if (gameVars[varIndex] > value) return true;
      break;
    case 1: 
      if (gameVars[varIndex] < value) return true;
      break;
    case 2: 
      if (gameVars[varIndex] == value) return true;
      break;
    default: 
      break;
    }
    return false;
  }
  
  /**
   * Appends the lines of text to scriptLines without clearing it, so callers clear first when they
   * replace a script. A leading byte-order mark is dropped, held direction flags are cleared so
   * the hero stops, and any text after the last newline is not added.
   */
  private void loadScript(String text) {
    if (text.charAt(0) == '\ufeff') {
      text = text.substring(1, text.length());
    }
    resetHeroIdle();
    moveRightHeld = false;
    moveLeftHeld = false;
    moveDownHeld = false;
    moveUpHeld = false;
    
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n')
      {
        scriptLines.addElement(new String(text.substring(start, i)));
        start = i + 1;
      }
    }
  }
  
  /**
   * Field n lies between the n-th and (n+1)-th commas after the command letter. With fewer commas,
   * the text after the last comma is returned minus the line's final character, so any index past
   * the end gives the last field. Example: in "A2,U;" field 0 is "2" and field 1 is "U".
   */
  private int getIntField(String line, int index) {
    int start = 1;
    int found = -1;
    String field = "";
    for (int i = 1; i < line.length(); i++) {
      if (line.charAt(i) == ',')
      {
        if (++found == index) {
          field = new String(line.substring(start, i));
          break;
        }
        start = i + 1;
      }
    }
    if (found < index) {
      int end = line.length() - 1;
      field = new String(line.substring(start, end));
    }
    return Integer.parseInt(field);
  }
  
  /**
   * Same field rules as getIntField, returning the text itself.
   */
  private String getStringField(String line, int index) {
    int start = 1;
    int found = -1;
    String field = "";
    for (int i = 1; i < line.length(); i++) {
      if (line.charAt(i) == ',')
      {
        if (++found == index) {
          field = new String(line.substring(start, i));
          break;
        }
        start = i + 1;
      }
    }
    if (found < index) {
      int end = line.length() - 1;
      field = new String(line.substring(start, end));
    }
    return field;
  }
  
  /**
   * Same field rules; returns true when the field ends with "true" or with "0", and false for
   * anything else.
   */
  private boolean getBoolField(String line, int index) {
    int start = 1;
    int found = -1;
    String field = "";
    for (int i = 1; i < line.length(); i++) {
      if (line.charAt(i) == ',')
      {
        if (++found == index) {
          field = new String(line.substring(start, i));
          break;
        }
        start = i + 1;
      }
    }
    if (found < index) {
      int end = line.length() - 1;
      field = new String(line.substring(start, end));
    }
    if (!field.endsWith("true") && !field.endsWith("0")) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns null, and prints the path, when the image cannot be read.
   */
  public static Image loadImage(String path)
  {
    Image image = null;
    try {
      image = Image.createImage(path);
    } catch (IOException e) {
      System.out.println(path + " = null");
    }
    return image;
  }
  
  /**
   * Returns null if the runtime rejects the UTF-8 charset name.
   */
  public String decodeUtf8(byte[] bytes) {
    String text = null;
    try {
      text = new String(bytes, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {}
    return text;
  }
  
  /**
   * Draws the visible window of one layer: 15 columns by 20 rows, plus one more of each unless the
   * view sits at the map's last column or row, since a partly scrolled view shows a sliver of an
   * extra tile. Example: tileWidth 16 and scrollX -40 give first column 2 and offset -8, so column
   * 2 is drawn at x -8.
   */
  public void drawMapLayer(Graphics g, int layer)
  {
    // abs turns the non-positive scroll into a positive tile index.
    int firstCol = Math.abs(scrollX / tileWidth);
    int firstRow = Math.abs(scrollY / tileHeight);
    int endCol = firstCol + 15;
    int endRow = firstRow + 20;
    if (firstCol != mapWidth - 15) {
      endCol++;
    }
    if (firstRow != mapHeight - 20) {
      endRow++;
    }
    int offsetX = scrollX % tileWidth;
    int offsetY = scrollY % tileHeight;
    for (int col = firstCol; (col < endCol) && (col < mapWidth); col++) {
      for (int row = firstRow; (row < endRow) && (row < mapHeight); row++)
      {
        // Zero is an empty cell; any other value selects frame value - 1 of the tile sheet.
        int tile = getTileLayerValue(col, row, layer);
        if (tile != 0)
        {
          tileSprite.setFrame(tile - 1);
          tileSprite.setPosition(offsetX + (col - firstCol) * tileWidth, 
            offsetY + (row - firstRow) * tileHeight);
          tileSprite.paint(g);
        }
      }
      g.setClip(0, 0, 240, 320);
    }
  }
  
  public int tileToPixelX(int tile) {
    return tile * tileWidth;
  }
  
  public int tileToPixelY(int tile) {
    return tile * tileHeight;
  }
  
  /**
   * Uses strict comparisons, so rectangles that only share an edge do not overlap: x1 0 with width
   * 10 against x2 10 fails 0 > 10 - 10.
   */
  private boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    if (((x1 > x2 - w1) & (x1 < x2 + w2)) && ((y1 > y2 - h1) & (y1 < y2 + h2))) {
      return true;
    }
    return false;
  }
  
  /**
   * Tests whether actor could stand with its sprite at screen position (x, y). The hero must stay
   * on screen and inside the map; other actors must stay inside the map. With checkActors, actors
   * of a different side block. Finally, eight points one pixel inside the sprite box (offset by
   * boneX/boneY), at the corners and edge midpoints, must all lie on layer-0 cells with positive
   * values.
   */
  public boolean canActorMoveTo(int x, int y, Fighter actor, boolean checkActors)
  {
    if (actor.isHero)
    {
      if ((x + actor.boneX < 0) || 
        (x + actor.boneX > 240 - actor.spriteWidth) || 
        (y + actor.boneY < 0) || 
        (y + actor.boneY > 320 - actor.spriteHeight) || 
        (x + actor.boneX + actor.spriteWidth - scrollX > tileWidth * mapWidth) || 
        (y + actor.boneY + actor.spriteHeight - scrollY > tileHeight * mapHeight)) {
        return false;
      }
    } else if ((x - scrollX + actor.boneX < 0) || 
      (x - scrollX + actor.boneX > tileWidth * mapWidth - actor.spriteWidth) || 
      (y - scrollY + actor.boneY < 0) || 
      (y - scrollY + actor.boneY > tileHeight * mapHeight - actor.spriteHeight) || 
      (y - scrollY + actor.boneY + actor.spriteHeight > tileHeight * mapHeight) || 
      (x - scrollX + actor.boneX + actor.spriteWidth > tileWidth * mapWidth)) {
      return false;
    }
    if (checkActors)
    {
      for (int i = 0; i < actors.size(); i++)
      {
        Fighter other = (Fighter) actors.elementAt(i);
        if (actor.side != other.side)
        {
          // Screen position of the other actor; paint keeps offsetX/offsetY equal to the scroll
          // for non-hero actors.
          int otherX = other.posX + other.offsetX;
          int otherY = other.posY + other.offsetY;
          if (rectsOverlap(x, y, actor.spriteWidth, actor.spriteHeight, otherX, otherY, 
            other.spriteWidth, other.spriteHeight)) {
            return false;
          }
        }
      }
    }
    // the sprite's corners and edge midpoints must all be on walkable tiles
    if (getRawTileValue((x - scrollX + actor.boneX + 1) / tileWidth, 
      (y - scrollY + actor.boneY + 1) / tileHeight, 0) <= 0) {
      return false;
    }
    if (getRawTileValue((x - scrollX + actor.boneX + (actor.spriteWidth >> 1)) / tileWidth, 
      (y - scrollY + actor.boneY + 1) / tileHeight, 0) <= 0) {
      return false;
    }
    if (getRawTileValue((x - scrollX + actor.boneX + 1) / tileWidth, 
      (y - scrollY + actor.boneY + (actor.spriteHeight >> 1)) / tileHeight, 0) <= 0) {
      return false;
    }
    if (getRawTileValue((x - scrollX + actor.boneX + actor.spriteWidth - 1) / tileWidth, 
      (y - scrollY + actor.boneY + 1) / tileHeight, 0) <= 0) {
      return false;
    }
    if (getRawTileValue((x - scrollX + actor.boneX + actor.spriteWidth - 1) / tileWidth, 
      (y - scrollY + actor.boneY + (actor.spriteHeight >> 1)) / tileHeight, 0) <= 0) {
      return false;
    }
    if (getRawTileValue((x - scrollX + actor.boneX + actor.spriteWidth - 1) / tileWidth, 
      (y - scrollY + actor.boneY + actor.spriteHeight - 1) / tileHeight, 0) <= 0) {
      return false;
    }
    if (getRawTileValue((x - scrollX + actor.boneX + 1) / tileWidth, 
      (y - scrollY + actor.boneY + actor.spriteHeight - 1) / tileHeight, 0) <= 0) {
      return false;
    }
    if (getRawTileValue((x - scrollX + actor.boneX + (actor.spriteWidth >> 1)) / tileWidth, 
      (y - scrollY + actor.boneY + actor.spriteHeight - 1) / tileHeight, 0) <= 0) {
      return false;
    }
    return true;
  }
  
  /**
   * Each active non-hero actor steps once per frame in its facing direction (0 down, 1 left, 2 up,
   * 3 right) when the way is clear, and turns to a random direction when blocked. After more than
   * 16 frames without a turn it also picks a random direction.
   */
  public void updateWanderers() {
    for (int i = 1; i < actors.size(); i++)
    {
      Fighter actor = (Fighter) actors.elementAt(i);
      if (actor.active)
      {
        switch (actor.state)
        {
        case 0: 
          // posX/posY are map coordinates, so adding the scroll gives the screen coordinates
          // canActorMoveTo expects.
          if (canActorMoveTo(actor.posX + scrollX, actor.posY + actor.speed + scrollY, actor, true))
          {
            actor.nextFrame();
            actor.move();
            break;
          }
          actor.frameTick = 0;
          actor.setState(Math.abs(random.nextInt()) % 4);
          break;
        case 1: 
          if (canActorMoveTo(actor.posX - actor.speed + scrollX, actor.posY + scrollY, actor, true))
          {
            actor.nextFrame();
            actor.move();
            break;
          }
          actor.frameTick = 0;
          actor.setState(Math.abs(random.nextInt()) % 4);
          break;
        case 2: 
          if (canActorMoveTo(actor.posX + scrollX, actor.posY - actor.speed + scrollY, actor, true))
          {
            actor.nextFrame();
            actor.move();
            break;
          }
          actor.frameTick = 0;
          actor.setState(Math.abs(random.nextInt()) % 4);
          break;
        case 3: 
          if (canActorMoveTo(actor.posX + actor.speed + scrollX, actor.posY + scrollY, actor, true))
          {
            actor.nextFrame();
            actor.move();
            break;
          }
          actor.frameTick = 0;
          actor.setState(Math.abs(random.nextInt()) % 4);
          break;
        default: 
          break;
        }
        actor.frameTick++;
        if (actor.frameTick > 16)
        {
          actor.frameTick = 0;
          actor.setState(Math.abs(random.nextInt()) % 4);
        }
      }
    }
  }
  
  /**
   * Faces the hero in dir and advances one step. When canMoveDirection allows it, the view scrolls
   * and the hero stays still on screen; otherwise Fighter.move moves the hero. Walkability is
   * checked by callers, not here.
   */
  public void moveHero(int dir) {
    Fighter hero = (Fighter) actors.elementAt(0);
    hero.nextFrame();
    switch (dir) {
    case 0: 
      hero.setState(0);
      if (canMoveDirection(0)) {
        // Moving down lowers scrollY, which shifts the map up on screen.
        scrollY -= hero.speed;
        break;
      }
      hero.move();
      break;
    case 1: 
      hero.setState(1);
      if (canMoveDirection(1)) {
        scrollX += hero.speed;
        break;
      }
      hero.move();
      break;
    case 2: 
      hero.setState(2);
      if (canMoveDirection(2)) {
        scrollY += hero.speed;
        break;
      }
      hero.move();
      break;
    case 3: 
      hero.setState(3);
      if (canMoveDirection(3)) {
        scrollX -= hero.speed;
        break;
      }
      hero.move();
      break;
    default: 
      break;
    }
  }
  
  /**
   * Runs once per frame in state 0 when no script is pending. Each held direction is tried in
   * turn, so a diagonal is two separately checked steps. Any held key counts a step even when
   * blocked; the hero's centre is then tested against exits before the encounter roll.
   */
  public void handleMoveKeys() {
    Fighter hero = (Fighter) actors.elementAt(0);
    if (moveLeftHeld)
    {
      hero.setState(1);
      if (canActorMoveTo(hero.posX - hero.speed, hero.posY, hero, true)) {
        moveHero(1);
      }
    }
    if (moveRightHeld)
    {
      hero.setState(3);
      if (canActorMoveTo(hero.posX + hero.speed, hero.posY, hero, true)) {
        moveHero(3);
      }
    }
    if (moveUpHeld)
    {
      hero.setState(2);
      if (canActorMoveTo(hero.posX, hero.posY - hero.speed, hero, true)) {
        moveHero(2);
      }
    }
    if (moveDownHeld)
    {
      hero.setState(0);
      if (canActorMoveTo(hero.posX, hero.posY + hero.speed, hero, true)) {
        moveHero(0);
      }
    }
    
    if (moveLeftHeld || moveRightHeld || moveUpHeld || moveDownHeld) {
      // Counts frames with a direction held, not distance moved.
      stepCount++;
      int centerX = hero.posX - scrollX + hero.boneX + (hero.spriteWidth >> 1);
      int centerY = hero.posY - scrollY + hero.boneY + (hero.spriteHeight >> 1);
      // The centre is in map coordinates, which findExit turns into a cell index.
      if (findExit(centerX, centerY) > -1)
      {
        // Exit scripts run through the normal script loop from the next update; returning here
        // skips the encounter roll for this step.
        currentScript = "/" + exitScripts[findExit(centerX, centerY)];
        loadScript(decodeUtf8(mapPack.decompressEntry("/" + exitScripts[findExit(centerX, centerY)])));
        return;
      }
      // Example: encounterRate 5 gives a 5% chance per step once more than encounterMinSteps steps
      // have passed.
      if (encountersEnabled && (stepCount > encounterMinSteps) && (Math.abs(random.nextInt()) % 100 < encounterRate)) {
        startBattle(0, null);
      }
    }
  }
  
  /**
   * Stops movement, switches to battle music, loads battle images and party battle frames, clears
   * the gauges and builds the enemy list. Type 0 picks 1 to 3 random monsters from
   * encounterMonsters; type 1 uses scriptedMonsters and keeps the script to run after winning.
   */
  private void startBattle(int type, String script) {
    resetHeroIdle();
    moveRightHeld = false;
    moveLeftHeld = false;
    moveDownHeld = false;
    moveUpHeld = false;
    afterBattleScript = null;
    if (musicOn)
    {
      if (music != null)
      {
        music.release();
        music = null;
        System.gc();
      }
      music = new MusicPlayer("/muzic/3.mid", "audio/midi");
      music.play();
    }
    
    hpPanelImage = loadImage("/ui/hp.png");
    battleBackground = loadImage("/fightman/fightback.png");
    cursorImage = loadImage("/ui/fs.png");
    defendImage = loadImage("/ui/defend.png");
    for (int i = 0; i < party.size(); i++) {
      ((Fighter) party.elementAt(i)).loadFrames();
    }
    enemyGauge[0] = 0;
    enemyGauge[1] = 0;
    enemyGauge[2] = 0;
    partyGauge[0] = 0;
    partyGauge[1] = 0;
    partyGauge[2] = 0;
    
    switch (type) {
    case 0: 
    {
      int count = Math.abs(random.nextInt()) % 3 + 1;
      enemies = new Fighter[count];
      for (int j = 0; j < count; j++)
      {
        // Picks are independent, so the same monster can appear more than once.
        int pick = Math.abs(random.nextInt() % encounterMonsters.length);
        enemies[j] = new Fighter(encounterMonsters[pick], 0);
      }
      break;
    }
    case 1: 
      enemies = new Fighter[scriptedMonsters.length];
      for (int i = 0; i < scriptedMonsters.length; i++) {
        enemies[i] = new Fighter(scriptedMonsters[i], 0);
      }
      scriptedMonsters = null;
      afterBattleScript = script;
      break;
    default: 
      break;
    }
    stepCount = 0;
    state = 6;
  }
  
  /**
   * Decides whether a step should scroll the view. It does so only when the view is not already at
   * the map edge in that direction and the hero is at or past the screen centre (120, 160) on that
   * axis.
   */
  private boolean canMoveDirection(int dir) {
    Fighter hero = (Fighter) actors.elementAt(0);
    switch (dir) {
    case 0: 
      if ((scrollY > -(mapHeight * tileHeight - 320)) && (hero.posY + hero.boneY >= 160)) {
        return true;
      }
      break;
    case 1: 
      if ((scrollX != 0) && (hero.posX + hero.boneX <= 120)) {
        return true;
      }
      break;
    case 2: 
      if ((scrollY != 0) && (hero.posY + hero.boneY <= 160)) {
        return true;
      }
      break;
    case 3: 
      if ((scrollX > -(mapWidth * tileWidth - 240)) && (hero.posX + hero.boneX >= 120)) {
        return true;
      }
      break;
    default: 
      break;
    }
    return false;
  }
  
  /**
   * Moves the hero within this one call, step by step along x and then y, until its map position
   * (position minus scroll) equals the tile's pixel position; no walkability checks are made.
   */
  public void walkToTile(int tileX, int tileY) {
    int x = tileToPixelX(tileX);
    int y = tileToPixelY(tileY);
    Fighter hero = (Fighter) actors.elementAt(0);
    while (hero.posX - scrollX < x) {
      moveHero(3);
    }
    while (hero.posX - scrollX > x) {
      moveHero(1);
    }
    while (hero.posY - scrollY < y) {
      moveHero(0);
    }
    while (hero.posY - scrollY > y) {
      moveHero(2);
    }
  }
  
  // Runs the script of any actor standing in front of the hero.
  private void talkToFacingActor()
  {
    // Probes one speed step ahead of the hero's box in its facing direction, using the hero's
    // size, and loads the talk script of every actor that box overlaps; scripts are appended in
    // actor order.
    Fighter hero = (Fighter) actors.elementAt(0);
    int x = 0;
    int y = 0;
    switch (hero.state) {
    case 0: 
      x = hero.posX + hero.boneX;
      y = hero.posY + hero.boneY + hero.speed;
      break;
    case 1: 
      x = hero.posX + hero.boneX - hero.speed;
      y = hero.posY + hero.boneY;
      break;
    case 2: 
      x = hero.posX + hero.boneX;
      y = hero.posY + hero.boneY - hero.speed;
      break;
    case 3: 
      x = hero.posX + hero.boneX + hero.speed;
      y = hero.posY + hero.boneY;
      break;
    default: 
      break;
    }
    for (int k = 1; k < actors.size(); k++)
    {
      Fighter other = (Fighter) actors.elementAt(k);
      if (rectsOverlap(x, y, hero.spriteWidth, hero.spriteHeight, 
        other.posX + other.boneX + other.offsetX, other.posY + other.boneY + other.offsetY, 
        other.spriteWidth, other.spriteHeight)) {
        loadScript(decodeUtf8(mapPack.decompressEntry(other.script)));
      }
    }
  }
  
  /**
   * Drives state 4: until walkCounter reaches walkSteps, the chosen actor steps in walkDir each
   * frame, ignoring other actors but not walls. A blocked step still uses up a frame, and the
   * state then returns to 0.
   */
  private void updateMovement() {
    if (walkCounter++ < walkSteps)
    {
      if (walkActor == 0)
      {
        Fighter hero = (Fighter) actors.elementAt(0);
        switch (walkDir) {
        case 0: 
          hero.setState(0);
          if (canActorMoveTo(hero.posX, hero.posY + hero.speed, hero, false)) {
            moveHero(0);
          }
          break;
        case 1: 
          hero.setState(1);
          if (canActorMoveTo(hero.posX - hero.speed, hero.posY, hero, false)) {
            moveHero(1);
          }
          break;
        case 2: 
          hero.setState(2);
          if (canActorMoveTo(hero.posX, hero.posY - hero.speed, hero, false)) {
            moveHero(2);
          }
          break;
        case 3: 
          hero.setState(3);
          if (canActorMoveTo(hero.posX + hero.speed, hero.posY, hero, false)) {
            moveHero(3);
          }
          break;
        default: 
          break;
        }
      }
      else {
        Fighter actor = (Fighter) actors.elementAt(walkActor);
        actor.setState(walkDir);
        switch (actor.state) {
        case 0: 
          if (canActorMoveTo(actor.posX + scrollX, actor.posY + actor.speed + scrollY, actor, false))
          {
            actor.nextFrame();
            actor.move();
          }
          break;
        case 1: 
          if (canActorMoveTo(actor.posX - actor.speed + scrollX, actor.posY + scrollY, actor, false))
          {
            actor.nextFrame();
            actor.move();
          }
          break;
        case 2: 
          if (canActorMoveTo(actor.posX + scrollX, actor.posY - actor.speed + scrollY, actor, false))
          {
            actor.nextFrame();
            actor.move();
          }
          break;
        case 3: 
          if (canActorMoveTo(actor.posX + actor.speed + scrollX, actor.posY + scrollY, actor, false))
          {
            actor.nextFrame();
            actor.move();
          }
          break;
        default: 
          break;
        }
      }
    }
    else {
      walkCounter = 0;
      state = 0;
    }
  }
  
  // Points an arrow at the screen edge toward a target that is off screen.
  private void drawOffscreenArrows(Graphics g)
  {
    // The arrow appears only when a target is set and lies more than half a screen away on either
    // axis (120 or 160 pixels). It sits on the screen edge where the line from hero to target
    // leaves, with the larger of dx and dy choosing the edge. Example: a target to the right and
    // above with dx 300 and dy 100 puts the arrow on the right edge at y 160 - 100 * 160 / 300 =
    // 107.
    Fighter hero = (Fighter) actors.elementAt(0);
    int heroX = -scrollX + hero.posX + hero.boneX + hero.spriteWidth / 2;
    int heroY = -scrollY + hero.posY + hero.boneY + hero.spriteHeight / 2;
    int dx = Math.abs(targetX - heroX);
    int dy = Math.abs(targetY - heroY);
    if ((targetX >= 0) && (targetY >= 0) && ((dx > 120) || (dy > 160))) {
      if (heroX > targetX) {
        if (heroY > targetY) {
          if (dy > dx)
          {
            arrowSprite.setFrame(1);
            arrowSprite.setPosition(120 - dx * 120 / dy, 0);
            arrowSprite.paint(g);
          }
          else if (dy < dx)
          {
            arrowSprite.setFrame(1);
            arrowSprite.setPosition(0, 160 - dy * 160 / dx);
            arrowSprite.paint(g);
          }
        }
        else if (heroY < targetY) {
          if (dy > dx)
          {
            arrowSprite.setFrame(7);
            arrowSprite.setPosition(120 - dx * 120 / dy, 291);
            arrowSprite.paint(g);
          }
          else if (dy < dx)
          {
            arrowSprite.setFrame(7);
            arrowSprite.setPosition(0, dy * 160 / dx + 160);
            arrowSprite.paint(g);
          }
        }
      } else if (heroY > targetY) {
        if (dy > dx)
        {
          arrowSprite.setFrame(3);
          arrowSprite.setPosition(dx * 120 / dy + 120 - 29, 0);
          arrowSprite.paint(g);
        }
        else if (dy < dx)
        {
          arrowSprite.setFrame(3);
          arrowSprite.setPosition(211, 160 - dy * 160 / dx);
          arrowSprite.paint(g);
        }
      } else if (heroY < targetY) {
        if (dy > dx)
        {
          arrowSprite.setFrame(5);
          arrowSprite.setPosition(dx * 120 / dy + 120 - 29, 291);
          arrowSprite.paint(g);
        }
        else if (dy < dx)
        {
          arrowSprite.setFrame(5);
          arrowSprite.setPosition(211, dy * 160 / dx + 160 - 29);
          arrowSprite.paint(g);
        }
      }
    }
  }
  
  /**
   * Drives state 7: each frame both the scroll and the hero's screen position move by the hero's
   * speed, so the hero keeps its map spot while the view pans. The state ends when scrolled
   * reaches scrollDistance.
   */
  private void updateCameraScroll() {
    Fighter hero = (Fighter) actors.elementAt(0);
    if (scrolled < scrollDistance)
    {
      scrolled += hero.speed;
      switch (scrollDir) {
      case 0: 
        scrollY += hero.speed;
        hero.posY += hero.speed;
        break;
      case 1: 
        scrollX += hero.speed;
        hero.posX += hero.speed;
        break;
      case 2: 
        scrollY -= hero.speed;
        hero.posY -= hero.speed;
        break;
      case 3: 
        scrollX -= hero.speed;
        hero.posX -= hero.speed;
        break;
      default: 
        break;
      }
    }
    else {
      state = 0;
    }
  }
  
  protected void hideNotify() {}
  
  protected void showNotify() {}
  
  /**
   * Clears to black, then draws for the current state. Some states also advance their own
   * animations here (title doors, story columns, magic frames, scrolling descriptions, the closing
   * game menu), so those run at the paint rate rather than once per update.
   */
  protected void paint(Graphics g) {
    g.setFont(FONT);
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 240, 320);
    
    switch (state) {
    case 0: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 7: 
    case 14: 
    case 15: 
    case 16: 
    case 17: 
    case 18: 
    case 29: 
    case 30: 
    case 31: 
    case 32: 
    case 36: 
    case 39: 
    {
      // All map states share one pass: layer 0, actors, layer 1 over them, the target arrow and
      // map title, then the state's overlay.
      drawMapLayer(g, 0);
      // sort actors by their feet so lower ones are drawn on top
      int[] order = new int[actors.size()];
      for (int i = 0; i < order.length; i++) {
        order[i] = i;
      }
      for (int i1 = 0; i1 < actors.size(); i1++) {
        for (int i2 = i1 + 1; i2 < actors.size(); i2++) {
          Fighter first = (Fighter) actors.elementAt(order[i1]);
          // Feet are compared in map coordinates: the hero's screen posY becomes map y by
          // subtracting scrollY, while other actors already hold map y.
          int firstY = first.posY + first.frameHeight;
          if (order[i1] == 0) {
            firstY -= scrollY;
          }
          Fighter second = (Fighter) actors.elementAt(order[i2]);
          int secondY = second.posY + second.frameHeight;
          if (order[i2] == 0) {
            secondY -= scrollY;
          }
          if (firstY > secondY)
          {
            int swap = order[i1];
            order[i1] = order[i2];
            order[i2] = swap;
          }
        }
      }
      for (int k = 0; k < order.length; k++) {
        Fighter actor = (Fighter) actors.elementAt(order[k]);
        if (order[k] != 0)
        {
          // Non-hero actors are drawn at map position plus scroll; the hero keeps its screen
          // position.
          actor.offsetX = scrollX;
          actor.offsetY = scrollY;
        }
        actor.drawSprite(g);
      }
      drawMapLayer(g, 1);
      drawOffscreenArrows(g);
      drawOutlinedText(g, mapTitle, 0, 0, 16776960, 0, 0);
      // The black cover hides map and actors but comes before the overlays, so dialogs and
      // messages stay visible.
      if (screenBlack)
      {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
      }
      switch (state) {
      case 2: 
        if (speakerIndex != -1)
        {
          Fighter speaker;
          if (speakerIndex < 3) {
            speaker = (Fighter) actors.elementAt(0);
          } else {
            speaker = (Fighter) actors.elementAt(speakerIndex - 2);
          }
          if (speakerIndex < 3) {
            // Hero and party speakers are drawn at screen position; actor speakers add the scroll
            // to their map position.
            g.drawImage(sayImages[Math.abs(random.nextInt() % 2)], speaker.posX, speaker.posY - 16, 0);
          } else {
            g.drawImage(sayImages[Math.abs(random.nextInt() % 2)], speaker.posX + scrollX, speaker.posY + scrollY - 16, 0);
          }
        }
        dialogMenu.paint(g);
        if (dialogMenu.animationDone)
        {
          g.drawImage(portrait, 48, 250, 0);
          drawOutlinedText(g, speakerName, 64, 292, 16776960, 0, Graphics.HCENTER | Graphics.TOP);
          drawOutlinedText(g, dialogLines[dialogLine], 94, 246, 16776960, 0, 0);
          if (dialogLine + 1 < dialogLines.length)
          {
            drawOutlinedText(g, dialogLines[dialogLine + 1], 94, 266, 16776960, 0, 0);
            if (dialogLine + 2 < dialogLines.length) {
              drawOutlinedText(g, dialogLines[dialogLine + 2], 94, 286, 16776960, 0, 0);
            }
          }
        }
        break;
      case 3: 
        dialogMenu.paint(g);
        if (dialogMenu.animationDone) {
          for (int i = 0; i < messageLines.length; i++) {
            // Lines are centred vertically 18 pixels apart: three lines start at (320 - 54) / 2 =
            // 133, then 151 and 169.
            drawOutlinedText(g, messageLines[i], 34, 
              (320 - messageLines.length * 18 >> 1) + i * 18, 16776960, 0, 0);
          }
        }
        break;
      case 5: 
        dialogMenu.paint(g);
        break;
      case 14: 
      case 16: 
        gameMenu.paint(g);
        if (gameMenu.animationDone)
        {
          g.drawImage(menuImages[gameMenu.cursor], gameMenu.cursorPositions[gameMenu.cursor][0] + 30, 
            gameMenu.cursorPositions[gameMenu.cursor][1] + 20, Graphics.HCENTER | Graphics.TOP);
        }
        if (state == 16)
        {
          g.drawImage(systemMenuImages[1], 33, 28, 0);
          g.setClip(33, 28 + systemMenu.cursor * 66, 174, 66);
          g.drawImage(systemMenuImages[0], 33, 28, 0);
        }
        break;
      case 15: 
        // State 15 closes the game menu: animStep shrinks by 8 per paint, and at zero the menu
        // images are freed and play resumes in state 0.
        gameMenu.paint(g);
        if (gameMenu.animStep > 0) {
          gameMenu.animStep -= 8;
          break;
        }
        menuImages = null;
        gameMenu = null;
        System.gc();
        state = 0;
        break;
      case 17: 
        drawOutlinedText(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", 
          240 - FONT.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f") >> 1, 150, 16776960, 0, 0);
        drawOutlinedText(g, "\u5f00\u542f", 0, 300, 16776960, 0, 0);
        drawOutlinedText(g, "\u5173\u95ed", 240 - FONT.stringWidth("\u5173\u95ed"), 300, 16776960, 0, 0);
        break;
      case 18: 
        g.drawImage(menuBackImages[0], 0, 0, 0);
        infoMenu.paint(g);
        if (infoMenu.animationDone)
        {
          Fighter member = (Fighter) party.elementAt(memberIndex);
          g.drawImage(menuBackImages[1], 80, 78, 0);
          drawOutlinedText(g, member.name, 137, 80, 16776960, 0, Graphics.HCENTER | Graphics.TOP);
          drawOutlinedText(g, member.level + "\u7ea7", 137, 98, 16776960, 0, Graphics.HCENTER | Graphics.TOP);
          drawOutlinedText(g, "\u6c14\u8840\uff1a", 80, 112, 16776960, 0, 0);
          drawOutlinedText(g, member.hp + "/" + member.maxHp, 80, 132, 16776960, 0, 0);
          drawOutlinedText(g, "\u5185\u529b\uff1a", 80, 152, 16776960, 0, 0);
          drawOutlinedText(g, member.mp + "/" + member.maxMp, 80, 172, 16776960, 0, 0);
          drawOutlinedText(g, "\u6210\u957f\u503c\uff1a", 80, 192, 16776960, 0, 0);
          drawOutlinedText(g, member.exp + "/" + member.expToNext, 80, 212, 16776960, 0, 0);
        }
        break;
      case 29: 
      case 30: 
        g.drawImage(menuBackImages[0], 0, 0, 0);
        infoMenu.paint(g);
        if (state == 30)
        {
          // equipment holds item id + 1 per slot, and the slot is the candidate item's stat 1, so
          // equipped is the item now in that slot or -1 when it is empty.
          int equipped = ((Fighter) party.elementAt(memberIndex)).equipment[getItemStat(listMenu.itemIds[listMenu.cursor], 1)] - 1;
          drawOutlinedText(g, "\u5f53\u524d\u88c5\u5907", 39, 38, 16776960, 0, 0);
          drawOutlinedText(g, "\u9884\u6362\u88c5\u5907", 120, 38, 16776960, 0, 0);
          if (equipped == -1)
          {
            drawOutlinedText(g, "\u65e0\u88c5\u5907", 39, 58, 16776960, 0, 0);
            drawOutlinedText(g, "\u6c14\u8840:", 39, 78, 16776960, 0, 0);
            drawOutlinedText(g, "\u5185\u529b:", 39, 98, 16776960, 0, 0);
            drawOutlinedText(g, "\u653b\u51fb:", 39, 118, 16776960, 0, 0);
            drawOutlinedText(g, "\u667a\u529b:", 39, 138, 16776960, 0, 0);
            drawOutlinedText(g, "\u7269\u9632:", 39, 158, 16776960, 0, 0);
            drawOutlinedText(g, "\u9b54\u9632:", 39, 178, 16776960, 0, 0);
          }
          else
          {
            drawOutlinedText(g, itemNames[equipped], 39, 58, 16776960, 0, 0);
            drawOutlinedText(g, "\u6c14\u8840:" + getItemStat(equipped, 2), 39, 78, 16776960, 0, 0);
            drawOutlinedText(g, "\u5185\u529b:" + getItemStat(equipped, 3), 39, 98, 16776960, 0, 0);
            drawOutlinedText(g, "\u653b\u51fb:" + getItemStat(equipped, 4), 39, 118, 16776960, 0, 0);
            drawOutlinedText(g, "\u667a\u529b:" + getItemStat(equipped, 7), 39, 138, 16776960, 0, 0);
            drawOutlinedText(g, "\u7269\u9632:" + getItemStat(equipped, 5), 39, 158, 16776960, 0, 0);
            drawOutlinedText(g, "\u9b54\u9632:" + getItemStat(equipped, 8), 39, 178, 16776960, 0, 0);
          }
          drawOutlinedText(g, itemNames[listMenu.itemIds[listMenu.cursor]], 120, 58, 16776960, 0, 0);
          drawOutlinedText(g, "\u6c14\u8840:" + getItemStat(listMenu.itemIds[listMenu.cursor], 2), 120, 78, 16776960, 0, 0);
          drawOutlinedText(g, "\u5185\u529b:" + getItemStat(listMenu.itemIds[listMenu.cursor], 3), 120, 98, 16776960, 0, 0);
          drawOutlinedText(g, "\u653b\u51fb:" + getItemStat(listMenu.itemIds[listMenu.cursor], 4), 120, 118, 16776960, 0, 0);
          drawOutlinedText(g, "\u667a\u529b:" + getItemStat(listMenu.itemIds[listMenu.cursor], 7), 120, 138, 16776960, 0, 0);
          drawOutlinedText(g, "\u7269\u9632:" + getItemStat(listMenu.itemIds[listMenu.cursor], 5), 120, 158, 16776960, 0, 0);
          drawOutlinedText(g, "\u9b54\u9632:" + getItemStat(listMenu.itemIds[listMenu.cursor], 8), 120, 178, 16776960, 0, 0);
          drawOutlinedText(g, "\u66f4\u6362", 0, 300, 16776960, 0, 0);
          drawOutlinedText(g, "\u8fd4\u56de", 240 - FONT.stringWidth("\u8fd4\u56de"), 300, 16776960, 0, 0);
          break;
        }
        listMenu.paint(g);
        if (infoMenu.animationDone)
        {
          Fighter member = (Fighter) party.elementAt(memberIndex);
          g.drawImage(menuBackImages[1], 56, 74, 0);
          drawOutlinedText(g, member.name, 72, 108, 16776960, 0, Graphics.HCENTER | Graphics.TOP);
          if (member.equipment[0] == 0) {
            drawOutlinedText(g, "\u5934\u90e8:\u65e0\u88c5\u5907", 108, 54, 16776960, 0, 0);
          } else {
            drawOutlinedText(g, "\u5934\u90e8:" + itemNames[member.equipment[0] - 1], 108, 54, 16776960, 0, 0);
          }
          if (member.equipment[1] == 0) {
            drawOutlinedText(g, "\u4e0a\u8863:\u65e0\u88c5\u5907", 108, 72, 16776960, 0, 0);
          } else {
            drawOutlinedText(g, "\u4e0a\u8863:" + itemNames[member.equipment[1] - 1], 108, 72, 16776960, 0, 0);
          }
          if (member.equipment[2] == 0) {
            drawOutlinedText(g, "\u4e0b\u8863:\u65e0\u88c5\u5907", 108, 90, 16776960, 0, 0);
          } else {
            drawOutlinedText(g, "\u4e0b\u8863:" + itemNames[member.equipment[2] - 1], 108, 90, 16776960, 0, 0);
          }
          if (member.equipment[3] == 0) {
            drawOutlinedText(g, "\u811a\u90e8:\u65e0\u88c5\u5907", 108, 108, 16776960, 0, 0);
          } else {
            drawOutlinedText(g, "\u811a\u90e8:" + itemNames[member.equipment[3] - 1], 108, 108, 16776960, 0, 0);
          }
          drawOutlinedText(g, "\u6b66\u5668:" + itemNames[member.equipment[4] - 1], 108, 126, 16776960, 0, 0);
          if (member.equipment[5] == 0) {
            drawOutlinedText(g, "\u795e\u5668:\u65e0\u88c5\u5907", 108, 144, 16776960, 0, 0);
          } else {
            drawOutlinedText(g, "\u795e\u5668:" + itemNames[member.equipment[5] - 1], 108, 144, 16776960, 0, 0);
          }
        }
        break;
      case 31: 
        g.drawImage(menuBackImages[0], 0, 0, 0);
        listMenu.paint(g);
        if (listMenu.animationDone && (scrollingText != null))
        {
          // The description moves left 4 pixels per paint and restarts at the right edge once it
          // has fully left the screen.
          drawOutlinedText(g, scrollingText, scrollingTextX, 300, 16776960, 0, 0);
          scrollingTextX -= 4;
          if (scrollingTextX < -FONT.stringWidth(scrollingText)) {
            scrollingTextX = 240;
          }
        }
        break;
      case 32: 
        g.drawImage(menuBackImages[0], 0, 0, 0);
        infoMenu.paint(g);
        break;
      case 36: 
        g.drawImage(menuBackImages[0], 0, 0, 0);
        listMenu.paint(g);
        if (listMenu.animationDone)
        {
          g.drawImage(menuBackImages[1], 40, 18, 0);
          if (scrollingText != null)
          {
            drawOutlinedText(g, scrollingText, scrollingTextX, 300, 16776960, 0, 0);
            scrollingTextX -= 4;
            if (scrollingTextX < -FONT.stringWidth(scrollingText)) {
              scrollingTextX = 240;
            }
          }
        }
        break;
      case 39: 
        g.drawImage(menuBackImages[0], 0, 0, 0);
        listMenu.paint(g);
        drawOutlinedText(g, "" + money + "\u5e03\u5e01", 
          240 - FONT.stringWidth("" + money + "\u5e03\u5e01"), 284, 16776960, 0, 0);
        if (listMenu.animationDone && (scrollingText != null)) {
          drawOutlinedText(g, scrollingText, scrollingTextX, 300, 16776960, 0, 0);
          scrollingTextX -= 4;
          if (scrollingTextX < -FONT.stringWidth(scrollingText)) {
            scrollingTextX = 240;
          }
        }
        break;
      default: 
        break;
      }
      break;
    }
    case 1: 
      if ((loadingFrames != null) && (splashImage != null))
      {
        // Loading reveal: the shown width is scriptPos * 480 / line count, so the splash is fully
        // visible halfway through the script. Example: 40 lines and scriptPos 10 show a 120-pixel
        // strip on the right half.
        g.setClip(240 - scriptPos * 480 / scriptLines.size(), 100, scriptPos * 480 / scriptLines.size(), 120);
        g.drawImage(splashImage, 0, 100, 0);
        g.setClip(0, 0, 240, 320);
        g.drawImage(loadingFrames[scriptPos % 3], 207 - scriptPos * 480 / scriptLines.size(), 100, 0);
      }
      break;
    case 6: 
    case 19: 
    case 20: 
    case 21: 
    case 22: 
    case 23: 
    case 24: 
    case 25: 
    case 27: 
    case 28: 
    case 33: 
    case 34: 
    case 35: 
      g.drawImage(battleBackground, 0, 0, 0);
      // Enemies are drawn from the last index down; in state 19 the attacker is drawn minus the
      // lunge offset.
      for (int i = enemies.length - 1; i >= 0; i--) {
        if (!enemies[i].dead) {
          if (state == 19)
          {
            if (actorIndex != i) {
              enemies[i].drawAt(g, ENEMY_X[i], ENEMY_Y[i]);
            } else {
              enemies[actorIndex].drawAt(g, ENEMY_X[actorIndex] - attackOffsetX, ENEMY_Y[actorIndex] - attackOffsetY);
            }
          }
          else {
            enemies[i].drawAt(g, ENEMY_X[i], ENEMY_Y[i]);
          }
        }
      }
      for (int i = 0; i < party.size(); i++) {
        if (state == 23) {
          if (actorIndex != i)
          {
            if (((Fighter) party.elementAt(i)).defending) {
              g.drawImage(defendImage, PARTY_X[i] - 8, PARTY_Y[i] - 64, 0);
            }
            ((Fighter) party.elementAt(i)).drawAt(g, PARTY_X[i], PARTY_Y[i]);
          }
          else {
            ((Fighter) party.elementAt(actorIndex)).drawAt(g, PARTY_X[actorIndex] + attackOffsetX, PARTY_Y[actorIndex] + attackOffsetY);
          }
        } else {
          if (((Fighter) party.elementAt(i)).defending) {
            g.drawImage(defendImage, PARTY_X[i] - 8, PARTY_Y[i] - 64, 0);
          }
          ((Fighter) party.elementAt(i)).drawAt(g, PARTY_X[i], PARTY_Y[i]);
        }
        g.drawImage(hpPanelImage, i * 86, 259, 0);
        drawOutlinedText(g, "" + ((Fighter) party.elementAt(i)).name, i * 86 + 25, 269, 16776960, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(255, 0, 0);
        // HP and MP bars are 59 pixels when full; for example, 50 of 200 HP gives 59 * 50 / 200 =
        // 14 pixels. The gauge bar below treats 100 as full.
        g.fillRect(i * 86 + 6, 299, 
          59 * ((Fighter) party.elementAt(i)).hp / ((Fighter) party.elementAt(i)).maxHp, 6);
        g.setColor(0, 0, 255);
        g.fillRect(i * 86 + 6, 306, 
          59 * ((Fighter) party.elementAt(i)).mp / ((Fighter) party.elementAt(i)).maxMp, 6);
        g.setColor(255, 255, 0);
        g.fillRect(i * 86 + 6, 313, 59 * partyGauge[i] / 100, 6);
      }
      switch (state) {
      case 20: 
        battleMenu.paint(g);
        // Adding random.nextInt() % 3 makes the cursor jitter by up to 2 pixels each paint.
        g.drawImage(cursorImage, PARTY_X[actorIndex] - 8, PARTY_Y[actorIndex] - 50 - 20 + random.nextInt() % 3, 0);
        break;
      case 21: 
        dialogMenu.paint(g);
        if (dialogMenu.animationDone) {
          for (int i = 0; i < messageLines.length; i++) {
            drawOutlinedText(g, messageLines[i], 34, 
              (320 - messageLines.length * 36 >> 1) + 9 + i * 36, 16776960, 0, 0);
          }
        }
        break;
      case 22: 
        if (targetAll)
        {
          if (targetParty) {
            for (int i = 0; i < party.size(); i++) {
              g.drawImage(cursorImage, PARTY_X[i] - 8, PARTY_Y[i] - 50 - 20 + random.nextInt() % 3, 0);
            }
            break;
          }
          for (int i = 0; i < enemies.length; i++) {
            g.drawImage(cursorImage, ENEMY_X[i] - 8, ENEMY_Y[i] - enemies[i].frameHeight - 20 + random.nextInt() % 3, 0);
          }
          break;
        }
        if (!targetParty) {
          g.drawImage(cursorImage, ENEMY_X[targetIndex] - 8, 
            ENEMY_Y[targetIndex] - enemies[targetIndex].frameHeight - 20 + random.nextInt() % 3, 0);
          break;
        }
        g.drawImage(cursorImage, PARTY_X[targetIndex] - 8, PARTY_Y[targetIndex] - 50 - 20 + random.nextInt() % 3, 0);
        break;
      case 24: 
        drawBattleEffects(g);
        break;
      case 27: 
        skillMenu.paint(g);
        break;
      case 28: 
        switch (skillId)
        {
        case 0: 
          // Skill 0: magicAnim[0] / 2 gives frames 0, 0, 1, 1, 2, 2 over six paints, then the
          // damage numbers (state 24).
          g.drawImage(magicFrames[magicAnim[0] / 2], ENEMY_X[targetIndex], ENEMY_Y[targetIndex], Graphics.HCENTER | Graphics.BOTTOM);
          magicAnim[0]++;
          if (magicAnim[0] == 6)
          {
            magicAnim = null;
            magicFrames = null;
            System.gc();
            state = 24;
          }
          break;
        case 1: 
          // Skill 1 drops from 100 pixels above in 20-pixel steps, holds its impact frame for two
          // paints, then shows frames 2, 2, 3, 3, 4, 4 at all three enemy positions.
          if (magicAnim[0] > 0)
          {
            magicAnim[0] -= 20;
            g.drawImage(magicFrames[0], ENEMY_X[0], ENEMY_Y[0] - magicAnim[0], Graphics.HCENTER | Graphics.BOTTOM);
            break;
          }
          if (magicAnim[1] < 2)
          {
            g.drawImage(magicFrames[1], ENEMY_X[0], ENEMY_Y[0], Graphics.HCENTER | Graphics.BOTTOM);
            magicAnim[1]++;
            break;
          }
          for (int i = 0; i < 3; i++) {
            g.drawImage(magicFrames[(magicAnim[1] >> 1) + 1], ENEMY_X[i], ENEMY_Y[i], Graphics.HCENTER | Graphics.BOTTOM);
          }
          magicAnim[1]++;
          if (magicAnim[1] == 8)
          {
            magicAnim = null;
            magicFrames = null;
            System.gc();
            state = 24;
          }
          break;
        case 2: 
          // Skill 2 flies in from 100 pixels right of and above the target in 10-pixel steps over
          // 10 paints, cycling frames 0 to 2.
          if (magicAnim[0] > 0)
          {
            magicAnim[0] -= 10;
            magicAnim[1] -= 10;
            g.drawImage(magicFrames[magicAnim[2]], ENEMY_X[targetIndex] + magicAnim[0], 
              ENEMY_Y[targetIndex] - magicAnim[1], Graphics.HCENTER | Graphics.BOTTOM);
            magicAnim[2]++;
            if (magicAnim[2] == 3) {
              magicAnim[2] = 0;
            }
            break;
          }
          magicAnim = null;
          magicFrames = null;
          System.gc();
          state = 24;
          break;
        case 3: 
          g.drawImage(magicFrames[magicAnim[0] / 2], PARTY_X[targetIndex], PARTY_Y[targetIndex], Graphics.HCENTER | Graphics.BOTTOM);
          magicAnim[0]++;
          if (magicAnim[0] == 6)
          {
            magicAnim = null;
            magicFrames = null;
            System.gc();
            state = 24;
          }
          break;
        case 4: 
          g.drawImage(magicFrames[magicAnim[0] / 2], ENEMY_X[targetIndex], ENEMY_Y[targetIndex], Graphics.HCENTER | Graphics.BOTTOM);
          magicAnim[0]++;
          if (magicAnim[0] == 6)
          {
            magicAnim = null;
            magicFrames = null;
            System.gc();
            state = 24;
          }
          break;
        case 5: 
          if (magicAnim[0] > 0)
          {
            g.drawImage(magicFrames[0], ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - magicAnim[0], Graphics.HCENTER | Graphics.BOTTOM);
            magicAnim[0] -= 20;
            break;
          }
          g.drawImage(magicFrames[(magicAnim[1] >> 1) + 1], ENEMY_X[targetIndex], ENEMY_Y[targetIndex], Graphics.HCENTER | Graphics.BOTTOM);
          magicAnim[1]++;
          if (magicAnim[1] == 8)
          {
            magicAnim = null;
            magicFrames = null;
            System.gc();
            state = 24;
          }
          break;
        case 6: 
          for (int i = 0; i < party.size(); i++) {
            g.drawImage(magicFrames[magicAnim[0] / 2], PARTY_X[i], PARTY_Y[i], Graphics.HCENTER | Graphics.BOTTOM);
          }
          magicAnim[0]++;
          if (magicAnim[0] == 6)
          {
            magicAnim = null;
            magicFrames = null;
            System.gc();
            state = 24;
          }
          break;
        case 7: 
          g.drawImage(magicFrames[magicAnim[0] / 2], PARTY_X[targetIndex], PARTY_Y[targetIndex], Graphics.HCENTER | Graphics.BOTTOM);
          magicAnim[0]++;
          if (magicAnim[0] == 6)
          {
            magicAnim = null;
            magicFrames = null;
            System.gc();
            state = 24;
          }
          break;
        default: 
          break;
        }
        break;
      case 33: 
        listMenu.paint(g);
        break;
      case 34: 
        g.drawImage(cursorImage, PARTY_X[targetIndex] - 8, PARTY_Y[targetIndex] - 50 - 20 + random.nextInt() % 3, 0);
        break;
      case 35: 
        listMenu.paint(g);
        if (listMenu.animationDone)
        {
          Fighter member = (Fighter) party.elementAt(memberIndex);
          drawOutlinedText(g, member.name, 80, 118, 65280, 0, 0);
          drawOutlinedText(g, "\u6c14\u8840\uff1a", 80, 136, 65280, 0, 0);
          drawOutlinedText(g, member.hp + "/" + member.maxHp, 80, 154, 65280, 0, 0);
          drawOutlinedText(g, "\u5185\u529b\uff1a", 80, 172, 65280, 0, 0);
          drawOutlinedText(g, member.mp + "/" + member.maxMp, 80, 190, 65280, 0, 0);
        }
        break;
      default: 
        break;
      }
      break;
    // Shown while updateGame calls loadGame.
    case 8: 
      drawOutlinedText(g, "\u8bfb\u53d6\u6570\u636e\u4e2d", 120, 150, 16776960, 0, Graphics.HCENTER | Graphics.TOP);
      break;
    case 9: 
    case 10: 
      // Each time titleTick returns to 6, the sky strip gets a new random height from 20 to 143.
      if (titleTick == 6) {
        skyY = Math.abs(random.nextInt() % 124) + 20;
      }
      g.drawImage(menuImages[3], 0, 0, 0);
      if (titleStage > 10)
      {
        if (menuImages[4] == null)
        {
          menuImages[4] = loadImage("/ui/bt.png");
          menuImages[8] = loadImage("/ui/one.png");
        }
        g.drawImage(menuImages[4], 120, 51, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(menuImages[8], 181, 115, 0);
      }
      if (titleTick > 5) {
        // The sky drifts left one pixel per paint from x 240; wrapping titleTick from 560 back to
        // 6 restarts it.
        g.drawImage(menuImages[7], 240 - titleTick % 560, skyY, 0);
      }
      if (titleStage > 15) {
        titleItemShown[0] = true;
      }
      if (titleStage > 16) {
        titleItemShown[1] = true;
      }
      if (titleStage > 17) {
        titleItemShown[2] = true;
      }
      if (titleStage > 18) {
        titleItemShown[3] = true;
      }
      if (titleStage > 19) {
        titleItemShown[4] = true;
      }
      // Each title entry is clipped to a 29x102 window. The selected entry draws its image from y
      // 168, while the others shift it up by 102 so the image's other half shows.
      for (int i = 0; i < 5; i++)
      {
        if (titleFonts[i] == null) {
          titleFonts[i] = loadImage("/ui/font" + (i + 1) + ".png");
        }
        if (titleItemShown[i]) {
          if (titleCursor == i)
          {
            g.setClip(22 + i * 44, 168, 29, 102);
            g.drawImage(titleFonts[i], 22 + i * 44, 168, 0);
          }
          else {
            g.setClip(22 + i * 44, 168, 29, 102);
            g.drawImage(titleFonts[i], 22 + i * 44, 66, 0);
          }
        }
      }
      g.setClip(0, 0, 240, 320);
      g.drawImage(menuImages[5], -doorOffset, 31, 0);
      g.drawImage(menuImages[6], 76 + doorOffset, 31, 0);
      // The first six paints show the three intro images for two paints each; then the doors slide
      // 4 pixels per paint up to 164, after which titleStage counts up.
      if (titleTick < 6) {
        g.drawImage(menuImages[titleTick >> 1], 31, 75, 0);
      } else if (doorOffset < 164) {
        doorOffset += 4;
      } else {
        titleStage++;
      }
      titleTick++;
      if (titleTick == 560) {
        titleTick = 6;
      }
      if (state == 10)
      {
        scrollPos++;
        int firstLine = (scrollPos - 220) / 20;
        if (scrollPos < 240) {
          firstLine = 0;
        }
        for (int line = firstLine; line < firstLine + 12; line++)
        {
          if (line < scrollLines.length) {
            for (int c = 0; c < scrollLines[line].length(); c++) {
              drawOutlinedText(g, "" + scrollLines[line].charAt(c), 
                -line * 20 + scrollPos, c * 20 + 30, 16776960, 0, 0);
            }
          }
        }
        drawOutlinedText(g, "\u56de\u6eaf", 240 - FONT.stringWidth("\u56de\u6eaf"), 300, 16776960, 0, 0);
      }
      break;
    case 12: 
    {
      scrollPos++;
      int firstLine = (scrollPos - 220) / 20;
      if (scrollPos < 240) {
        firstLine = 0;
      }
      g.drawImage(splashImage, 0, 0, 0);
      for (int line = firstLine; line < firstLine + 12; line++)
      {
        if (line < scrollLines.length) {
          for (int c = 0; c < scrollLines[line].length(); c++) {
            drawOutlinedText(g, "" + scrollLines[line].charAt(c), 
              -line * 20 + scrollPos, c * 20 + 30, 16776960, 0, 0);
          }
        }
      }
      drawOutlinedText(g, "\u98de\u901d", 240 - FONT.stringWidth("\u98de\u901d"), 300, 16776960, 0, 0);
      // The intro ends once the last column has moved past the right edge; the skip key sets
      // scrollPos exactly to the threshold, so the next paint's increment passes it.
      if (scrollPos > scrollLines.length * 20 + 240)
      {
        // intro finished: start a new game
        splashImage = null;
        scrollLines = null;
        scrollPos = 0;
        // Resets variables, money and item stock, adds character 0 both as the first party member
        // and as the hero actor, seeds the quest placeholder, then loads the first script under
        // the loading state.
        for (int i = 0; i < gameVars.length; i++) {
          gameVars[i] = 0;
        }
        scriptLines.removeAllElements();
        party.addElement(new Fighter(0, party.size()));
        actors.addElement(new Fighter(0, 0));
        quests.addElement(new Entry("\u6682\u65f6\u6ca1\u6709\u4efb\u52a1", "\u6682\u65f6\u6ca1\u6709\u4efb\u52a1", 0));
        money = 0;
        for (int i = 0; i < itemCounts.length; i++) {
          itemCounts[i] = 0;
        }
        packName = "/0.pak";
        savedScript = "/to-3.s";
        currentScript = "/to-3.s";
        mapPack = new ResourcePack("/0.pak");
        loadScript(decodeUtf8(mapPack.decompressEntry("/to-3.s")));
        state = 1;
      }
      break;
    }
    case 13: 
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 240, 320);
      // Centres the splash image; at titleTick 20 it swaps to a second image, and at 40 it moves
      // on to the title screen with music.
      g.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 0);
      titleTick++;
      if (titleTick == 20) {
        splashImage = mapPack.getImage("/sp.png");
      }
      if (titleTick >= 40)
      {
        titleTick = 0;
        splashImage = null;
        System.gc();
        menuImages[0] = loadImage("/ui/1.png");
        menuImages[1] = loadImage("/ui/2.png");
        menuImages[2] = loadImage("/ui/3.png");
        menuImages[3] = loadImage("/ui/back.png");
        menuImages[4] = loadImage("/ui/bt.png");
        menuImages[5] = loadImage("/ui/left.png");
        menuImages[6] = loadImage("/ui/right.png");
        menuImages[7] = loadImage("/ui/sky.png");
        menuImages[8] = loadImage("/ui/one.png");
        music = new MusicPlayer("/muzic/4.mid", "audio/midi");
        music.play();
        state = 9;
      }
      break;
    case 26: 
      g.drawImage(gameOverImage, 0, 0, 0);
      break;
    default: 
      break;
    }
  }
  
  // Shows the floating damage/heal numbers, then applies them.
  public void drawBattleEffects(Graphics g)
  {
    // Numbers rise 4 pixels per paint; on the sixth paint animTick reaches 24, which is above 20,
    // and the values are applied. Green (0x00FF00) marks HP healing, blue MP and red damage.
    animTick += 4;
    if (playerTurn)
    {
      if (targetParty)
      {
        if (targetAll)
        {
          for (int i = 0; i < party.size(); i++) {
            drawOutlinedText(g, "+" + damageValues[i], PARTY_X[i], PARTY_Y[i] - animTick - 20, 65280, 0, Graphics.HCENTER | Graphics.TOP);
          }
        }
        else if (restoreMp)
        {
          drawOutlinedText(g, "+" + damageValues[0], PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTick - 20, 255, 0, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
          drawOutlinedText(g, "+" + damageValues[0], PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTick - 20, 65280, 0, Graphics.HCENTER | Graphics.TOP);
        }
      }
      else if (targetAll) {
        for (int i = 0; i < enemies.length; i++) {
          if (!enemies[i].dead) {
            drawOutlinedText(g, "-" + damageValues[i], ENEMY_X[i], ENEMY_Y[i] - animTick - 20, 16711680, 0, Graphics.HCENTER | Graphics.TOP);
          }
        }
      } else {
        drawOutlinedText(g, "-" + damageValues[0], ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - animTick - 20, 16711680, 0, Graphics.HCENTER | Graphics.TOP);
      }
    }
    else if (!targetAll) {
      drawOutlinedText(g, "-" + damageValues[0], PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTick - 20, 16711680, 0, Graphics.HCENTER | Graphics.TOP);
    }
    // The application branches mirror the drawing ones. Every path clears actorIndex and
    // targetIndex, and all except a win or a party wipe return to the gauge state 6 with animTick
    // reset.
    if (animTick > 20)
    {
      if (playerTurn)
      {
        if (targetParty)
        {
          if (targetAll)
          {
            ((Fighter) party.elementAt(actorIndex)).mp -= getSkillStat(skillId, 2);
            for (int i = 0; i < party.size(); i++)
            {
              Fighter member = (Fighter) party.elementAt(i);
              member.hp += damageValues[i];
              if (member.hp > member.maxHp) {
                member.hp = member.maxHp;
              }
              actorIndex = 0;
              targetIndex = 0;
            }
          }
          else {
            Fighter member = (Fighter) party.elementAt(targetIndex);
            if (usingItem)
            {
              if (restoreMp) {
                member.mp += damageValues[0];
              }
              else {
                member.hp += damageValues[0];
                // A positive HP item revives a fallen member.
                if (damageValues[0] > 0)
                {
                  member.drawFrame = 0;
                  member.dead = false;
                }
              }
              usingItem = false;
              restoreMp = false;
            }
            else
            {
              ((Fighter) party.elementAt(actorIndex)).mp -= getSkillStat(skillId, 2);
              // Skill 7 revives the target before its heal is added.
              if (skillId == 7)
              {
                member.drawFrame = 0;
                member.dead = false;
              }
              member.hp += damageValues[0];
            }
            if (member.mp > member.maxMp) {
              member.mp = member.maxMp;
            }
            if (member.hp > member.maxHp) {
              member.hp = member.maxHp;
            }
            actorIndex = 0;
            targetIndex = 0;
          }
        }
        else if (targetAll)
        {
          for (int i = 0; i < enemies.length; i++)
          {
            enemies[i].hp -= damageValues[i];
            // A defeated enemy loses its gauge, so it cannot act again.
            if (enemies[i].hp <= 0)
            {
              enemyGauge[i] = 0;
              enemies[i].dead = true;
            }
          }
          if (usingSkill) {
            ((Fighter) party.elementAt(actorIndex)).mp -= getSkillStat(skillId, 2);
          }
          actorIndex = 0;
          targetIndex = 0;
          animTick = 0;
          if (areEnemiesDead())
          {
            state = 25;
            return;
          }
        }
        else {
          enemies[targetIndex].hp -= damageValues[0];
          if (enemies[targetIndex].hp <= 0)
          {
            enemyGauge[targetIndex] = 0;
            enemies[targetIndex].dead = true;
            enemies[targetIndex].effectTimers[0] = 0;
          }
          if (usingSkill)
          {
            ((Fighter) party.elementAt(actorIndex)).mp -= getSkillStat(skillId, 2);
            // Skill 4 puts a three-turn effect on a single target, which halves its gauge fill in
            // state 6; it is not refreshed while it is still running.
            if ((skillId == 4) && (enemies[targetIndex].effectTimers[0] == 0)) {
              enemies[targetIndex].effectTimers[0] = 3;
            }
          }
          actorIndex = 0;
          targetIndex = 0;
          animTick = 0;
          if (areEnemiesDead())
          {
            state = 25;
            return;
          }
        }
      }
      else if (!targetAll)
      {
        Fighter member = (Fighter) party.elementAt(targetIndex);
        member.hp -= damageValues[0];
        if (member.hp <= 0)
        {
          // A fallen member drops to HP 0, stops defending and shows draw frame 4.
          partyGauge[targetIndex] = 0;
          member.hp = 0;
          member.defending = false;
          member.dead = true;
          member.drawFrame = 4;
        }
        actorIndex = 0;
        targetIndex = 0;
        animTick = 0;
        if (isPartyDead())
        {
          endBattle();
          gameOverImage = loadImage("/ui/gameover.png");
          state = 26;
          return;
        }
      }
      animTick = 0;
      state = 6;
    }
  }
  
  /**
   * Returns the ids with positive stock in ascending order, or the single sentinel -1 when there
   * are none; callers test itemIds[0] != -1 before using the list.
   */
  public int[] getOwnedItemIds()
  {
    int count = 0;
    for (int j = 0; j < itemCounts.length; j++) {
      if (itemCounts[j] > 0) {
        count++;
      }
    }
    if (count == 0)
    {
      int[] ids = new int[1];
      ids[0] = -1;
      return ids;
    }
    int[] ids = new int[count];
    int k = 0;
    for (int m = 0; m < itemCounts.length; m++)
    {
      if (itemCounts[m] > 0)
      {
        ids[k] = m;
        k++;
        if (k == ids.length) {
          return ids;
        }
      }
    }
    return ids;
  }
  
  /**
   * Items whose stat 1 (category) is above 5 are consumables; lower categories are equipment
   * slots.
   */
  public int countUsableItems() {
    int count = 0;
    for (int j = 0; j < itemCounts.length; j++) {
      if ((getItemStat(j, 1) > 5) && (itemCounts[j] > 0)) {
        count++;
      }
    }
    return count;
  }
  
  /**
   * Same filter as countUsableItems, returning the ids in ascending order with -1 as the empty
   * sentinel.
   */
  public int[] getUsableItemIds()
  {
    int count = 0;
    for (int j = 0; j < itemCounts.length; j++) {
      if ((getItemStat(j, 1) > 5) && (itemCounts[j] > 0)) {
        count++;
      }
    }
    if (count == 0)
    {
      int[] ids = new int[1];
      ids[0] = -1;
      return ids;
    }
    int[] ids = new int[count];
    int k = 0;
    for (int m = 0; m < itemCounts.length; m++)
    {
      if ((getItemStat(m, 1) > 5) && (itemCounts[m] > 0))
      {
        ids[k] = m;
        k++;
        if (k == ids.length) {
          return ids;
        }
      }
    }
    return ids;
  }
  
  /**
   * Lists the skill names of party member memberIndex. Ids are stored plus one, so the name is
   * skillNames[id - 1]; when nothing is learned, a fixed placeholder string stands alone, and
   * callers compare labels[0] against it.
   */
  public String[] getLearnedSkillNames() {
    int count = 0;
    Fighter member = (Fighter) party.elementAt(memberIndex);
    for (int j = 0; j < member.skillIds.length; j++) {
      if (member.skillIds[j] > 0) {
        count++;
      }
    }
    if (count == 0)
    {
      String[] names = new String[1];
      names[0] = "\u6682\u672a\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd";
      return names;
    }
    String[] names = new String[count];
    int k = 0;
    for (int m = 0; m < member.skillIds.length; m++)
    {
      if (member.skillIds[m] > 0)
      {
        names[k] = skillNames[member.skillIds[m] - 1];
        k++;
      }
    }
    return names;
  }
  
  /**
   * Equipment (category below 6) in stock whose stat 6 is 0, meaning anyone, or memberIndex + 1.
   */
  public int[] getEquippableItemIds() {
    int count = 0;
    for (int j = 0; j < itemCounts.length; j++) {
      if ((getItemStat(j, 1) < 6) && 
        ((getItemStat(j, 6) == 0) || (getItemStat(j, 6) == memberIndex + 1)) && 
        (itemCounts[j] > 0)) {
        count++;
      }
    }
    if (count == 0)
    {
      int[] ids = new int[1];
      ids[0] = -1;
      return ids;
    }
    int[] ids = new int[count];
    int k = 0;
    for (int m = 0; m < itemCounts.length; m++)
    {
      if ((getItemStat(m, 1) < 6) && 
        ((getItemStat(m, 6) == 0) || (getItemStat(m, 6) == memberIndex + 1)) && 
        (itemCounts[m] > 0))
      {
        ids[k] = m;
        k++;
        if (k == ids.length) {
          return ids;
        }
      }
    }
    return ids;
  }
  
  public String[] getPartyNames() {
    String[] names = new String[party.size()];
    for (int i = 0; i < party.size(); i++) {
      names[i] = ((Fighter) party.elementAt(i)).name;
    }
    return names;
  }
  
  /**
   * Restores the map music named by musicName and frees the battle images and party battle frames;
   * gauges and flags are left for the next startBattle to reset.
   */
  public void endBattle() {
    if (musicOn)
    {
      if (music != null)
      {
        music.release();
        music = null;
        System.gc();
      }
      music = new MusicPlayer(musicName, "audio/midi");
      music.play();
    }
    for (int i = 0; i < party.size(); i++) {
      ((Fighter) party.elementAt(i)).release();
    }
    hpPanelImage = null;
    enemies = null;
    battleBackground = null;
    cursorImage = null;
    defendImage = null;
    System.gc();
  }
  
  /**
   * Maps a menu label back to a skill id by suffix match; the first match wins, and -1 means no
   * match.
   */
  public int findSkillIndex(String name) {
    for (int i = 0; i < skillNames.length; i++) {
      if (skillNames[i].endsWith(name)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Number keys and negative device codes are paired: -1 and NUM2 up, -2 and NUM8 down, -3 and
   * NUM4 left, -4 and NUM6 right, -5 and NUM5 select; -6 also opens or confirms, and -7 backs out.
   */
  protected void keyPressed(int key) {
    switch (state) {
    case 0: 
      // Input on the map is ignored while a script is running.
      if (scriptLines.size() > 0) {
        return;
      }
      switch (key) {
      case -6: 
      {
        Image[] icons = new Image[3];
        icons[0] = loadImage("/ui/gmr.png");
        icons[1] = loadImage("/ui/gml.png");
        icons[2] = loadImage("/ui/icon.png");
        gameMenu = new SelectMenu(gameMenuPositions, icons);
        menuImages = new Image[6];
        menuImages[0] = loadImage("/ui/gm0.png");
        menuImages[1] = loadImage("/ui/gm1.png");
        menuImages[2] = loadImage("/ui/gm2.png");
        menuImages[3] = loadImage("/ui/gm3.png");
        menuImages[4] = loadImage("/ui/gm4.png");
        menuImages[5] = loadImage("/ui/gm5.png");
        state = 14;
        break;
      }
      case -5: 
      case KEY_NUM5: 
        talkToFacingActor();
        break;
      case -4: 
      case KEY_NUM6: 
        moveRightHeld = true;
        break;
      case -3: 
      case KEY_NUM4: 
        moveLeftHeld = true;
        break;
      case -2: 
      case KEY_NUM8: 
        moveDownHeld = true;
        break;
      case -1: 
      case KEY_NUM2: 
        moveUpHeld = true;
        break;
      default: 
        break;
      }
      break;
    case 2: 
      if (dialogMenu.animationDone)
      {
        // Pages hold three lines; when the next page would start past the last line, the dialog
        // closes and state 0 lets the script continue.
        dialogLine += 3;
        if (dialogLine >= dialogLines.length)
        {
          dialogLine = 0;
          speakerName = null;
          dialogLines = null;
          portrait = null;
          System.gc();
          state = 0;
        }
      }
      break;
    case 3: 
      if (dialogMenu.animationDone) {
        switch (key) {
        case -6: 
        case -5: 
        case KEY_NUM5: 
          screenBlack = false;
          state = prevState;
          dialogMenu = null;
          messageLines = null;
          System.gc();
          break;
        default: 
          break;
        }
      }
      break;
    case 5: 
      if (!dialogMenu.animationDone) {
        return;
      }
      dialogMenu.handleKey(key);
      switch (key) {
      case -5: 
      case KEY_NUM5: 
        // The choice cursor becomes the variable's value, which scripts can then test with command
        // '9'.
        gameVars[choiceVar] = dialogMenu.cursor;
        dialogMenu = null;
        System.gc();
        state = 0;
        break;
      default: 
        break;
      }
      break;
    case 9: 
      // Keys do nothing until the doors have opened and titleStage has reached 15.
      if (titleStage < 15) {
        return;
      }
      switch (key) {
      case -5: 
      case KEY_NUM5: 
        switch (titleCursor) {
        case 0: 
          titleFonts = null;
          menuImages = null;
          System.gc();
          splashImage = mapPack.getImage("/load.png");
          scrollLines = wrapText(storyText, 260, 1);
          scrollPos = 0;
          state = 12;
          break;
        case 1: 
          // The load entry only reacts when a save record exists.
          if (hasSaveRecord())
          {
            titleFonts = null;
            menuImages = null;
            System.gc();
            state = 8;
          }
          break;
        case 2: 
          scrollLines = wrapText(storyText, 260, 1);
          state = 10;
          scrollPos = 0;
          break;
        case 3: 
          scrollLines = wrapText(aboutText, 260, 1);
          state = 10;
          scrollPos = 0;
          break;
        case 4: 
          if (music != null)
          {
            music.release();
            music = null;
          }
          midlet.destroyApp(true);
          midlet.notifyDestroyed();
          break;
        default: 
          break;
        }
        break;
      case -4: 
      case KEY_NUM6: 
        if (titleCursor != 4) {
          titleCursor++;
          break;
        }
        titleCursor = 0;
        break;
      case -3: 
      case KEY_NUM4: 
        if (titleCursor != 0) {
          titleCursor--;
          break;
        }
        titleCursor = 4;
        break;
      default: 
        break;
      }
      break;
    case 10: 
      switch (key)
      {
      case -7: 
        state = 9;
        break;
      default: 
        break;
      }
      break;
    case 12: 
      if (key == -7) {
        scrollPos = scrollLines.length * 20 + 240;
      }
      break;
    case 14: 
      if (!gameMenu.animationDone) {
        return;
      }
      gameMenu.handleKey(key);
      switch (key) {
      case -7: 
        state = 15;
        break;
      case -6: 
      case -5: 
      case KEY_NUM5: 
        // Game menu entries: 0 status, 1 equipment, 2 items, 3 skills, 4 current task text, 5
        // system menu.
        switch (gameMenu.cursor) {
        case 0: 
          menuBackImages = new Image[2];
          menuBackImages[0] = loadImage("/ui/menuback.png");
          menuBackImages[1] = loadImage("/hard/" + ((Fighter) party.elementAt(memberIndex)).head + ".png");
          infoMenu = new SelectMenu(10, 5);
          state = 18;
          break;
        case 1: 
          menuBackImages = new Image[2];
          menuBackImages[0] = loadImage("/ui/menuback.png");
          menuBackImages[1] = loadImage("/hard/" + ((Fighter) party.elementAt(memberIndex)).head + ".png");
          infoMenu = new SelectMenu(14, 7, true);
          listMenu = new SelectMenu(6, getEquippableItemIds(), false, 5);
          state = 29;
          break;
        case 2: 
          menuBackImages = new Image[1];
          menuBackImages[0] = loadImage("/ui/menuback.png");
          listMenu = new SelectMenu(10, getOwnedItemIds(), true, 5);
          if (listMenu.itemIds[0] != -1)
          {
            scrollingTextX = 240;
            scrollingText = itemDescriptions[listMenu.itemIds[listMenu.cursor]];
          }
          state = 31;
          break;
        case 3: 
          memberIndex = 0;
          menuBackImages = new Image[2];
          menuBackImages[0] = loadImage("/ui/menuback.png");
          menuBackImages[1] = loadImage("/hard/" + ((Fighter) party.elementAt(memberIndex)).head + ".png");
          listMenu = new SelectMenu(10, getLearnedSkillNames(), true);
          if (!listMenu.labels[0].endsWith("\u6682\u672a\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd"))
          {
            scrollingTextX = 240;
            for (int i = 0; i < skillDescriptions.length; i++) {
              if (listMenu.labels[listMenu.cursor].endsWith(skillNames[i]))
              {
                scrollingText = skillDescriptions[i];
                break;
              }
            }
          }
          state = 36;
          break;
        case 4: 
          if (taskText != null) {
            showText(taskText, false);
            break;
          }
          showText("\u6682\u65f6\u6ca1\u6709\u4efb\u52a1", false);
          break;
        case 5: 
          systemMenu = new SelectMenu(12, 4);
          systemMenuImages = new Image[2];
          systemMenuImages[0] = loadImage("/ui/gmfont0.png");
          systemMenuImages[1] = loadImage("/ui/gmfont1.png");
          state = 16;
          break;
        default: 
          break;
        }
        break;
      default: 
        break;
      }
      break;
    case 16: 
      systemMenu.handleKey(key);
      switch (key) {
      case -7: 
        systemMenuImages = null;
        systemMenu = null;
        System.gc();
        state = 14;
        break;
      case -6: 
      case -5: 
      case KEY_NUM5: 
        // System menu entries: 0 save, 1 load (state 8 reads the record on the next update), 2
        // music prompt, 3 back to the title.
        switch (systemMenu.cursor) {
        case 0: 
          saveGame();
          showText("\u4fdd\u5b58\u5b8c\u6bd5", false);
          break;
        case 1: 
          if (hasSaveRecord())
          {
            gameMenu = null;
            systemMenu = null;
            menuImages = null;
            systemMenuImages = null;
            scriptLines.removeAllElements();
            System.gc();
            state = 8;
            break;
          }
          showText("\u65e0\u4efb\u4f55\u7eaa\u5f55", false);
          break;
        case 2: 
          state = 17;
          break;
        case 3: 
          gameMenu = null;
          systemMenu = null;
          menuImages = null;
          systemMenuImages = null;
          party.removeAllElements();
          actors.removeAllElements();
          titleItemShown = new boolean[5];
          doorOffset = 0;
          skyY = 0;
          titleStage = 0;
          titleTick = 0;
          splashImage = null;
          System.gc();
          titleCursor = 0;
          mapPack = new ResourcePack("/ma.pak");
          menuImages = new Image[9];
          menuImages[0] = loadImage("/ui/1.png");
          menuImages[1] = loadImage("/ui/2.png");
          menuImages[2] = loadImage("/ui/3.png");
          menuImages[3] = loadImage("/ui/back.png");
          menuImages[4] = loadImage("/ui/bt.png");
          menuImages[5] = loadImage("/ui/left.png");
          menuImages[6] = loadImage("/ui/right.png");
          menuImages[7] = loadImage("/ui/sky.png");
          menuImages[8] = loadImage("/ui/one.png");
          titleFonts = new Image[5];
          musicName = "";
          if (musicOn)
          {
            music.release();
            music = new MusicPlayer("/muzic/4.mid", "audio/midi");
            music.play();
          }
          state = 9;
          break;
        default: 
          break;
        }
        break;
      default: 
        break;
      }
      break;
    case 17: 
      // -7 switches music off; -6 switches it on and starts musicName if nothing is playing.
      switch (key)
      {
      case -7: 
        if (music != null)
        {
          music.release();
          music = null;
        }
        musicOn = false;
        state = 16;
        break;
      case -6: 
        musicOn = true;
        if (music == null)
        {
          music = new MusicPlayer(musicName, "audio/midi");
          music.play();
        }
        state = 16;
        break;
      default: 
        break;
      }
      break;
    case 18: 
      if (!infoMenu.animationDone) {
        return;
      }
      switch (key) {
      case -7: 
        menuBackImages = null;
        memberIndex = 0;
        infoMenu = null;
        System.gc();
        state = 14;
        break;
      case -4: 
      case KEY_NUM6: 
      {
        int previous = memberIndex;
        // Cycles through the party with wrap-around and rebuilds the screen only when the index
        // actually changed, so a one-member party stays as it is.
        if (memberIndex != party.size() - 1) {
          memberIndex++;
        } else {
          memberIndex = 0;
        }
        if (previous != memberIndex)
        {
          infoMenu = null;
          menuBackImages[1] = null;
          System.gc();
          infoMenu = new SelectMenu(14, 7);
          menuBackImages[1] = loadImage("/hard/" + ((Fighter) party.elementAt(memberIndex)).head + ".png");
        }
        break;
      }
      case -3: 
      case KEY_NUM4: 
      {
        int previous = memberIndex;
        if (memberIndex != 0) {
          memberIndex--;
        } else {
          memberIndex = party.size() - 1;
        }
        if (previous != memberIndex)
        {
          infoMenu = null;
          menuBackImages[1] = null;
          System.gc();
          infoMenu = new SelectMenu(14, 7);
          menuBackImages[1] = loadImage("/hard/" + ((Fighter) party.elementAt(memberIndex)).head + ".png");
        }
        break;
      }
      default: 
        break;
      }
      break;
    case 20: 
      // Battle menu entries: 0 attack, 1 defend (ends the turn), 2 skills, 3 items, 4 status, 5
      // flee.
      battleMenu.handleKey(key);
      if ((key != -5) && (key != -6) && (key != KEY_NUM5)) {
        break;
      }
      switch (battleMenu.cursor) {
      case 0: 
        // Moves targetIndex to the next enemy that is not dead, wrapping at the end of the array.
        do {
          targetIndex++;
          if (targetIndex == enemies.length) {
            targetIndex = 0;
          }
        } while (enemies[targetIndex].dead);
        targetParty = false;
        state = 22;
        break;
      case 1: 
        ((Fighter) party.elementAt(actorIndex)).defending = true;
        battleMenu = null;
        state = 6;
        break;
      case 2: 
      {
        skillListPos = 0;
        String[] names = ((Fighter) party.elementAt(actorIndex)).getSkillNames();
        // A fixed placeholder as the first name means the member has no skills, so a message is
        // shown instead of the list.
        if (names[0].endsWith("\u65e0\u6280\u80fd")) {
          showOptions(((Fighter) party.elementAt(actorIndex)).name + "\u6682\u672a\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd");
          break;
        }
        int rows = 10;
        // Fewer than five skills get two rows each; otherwise the list is 10 rows tall.
        if (names.length < 5) {
          rows = names.length * 2;
        }
        skillMenu = new SelectMenu(rows, names, true);
        System.gc();
        state = 27;
        break;
      }
      case 3: 
        if (countUsableItems() == 0)
        {
          showOptions("\u4f60\u6ca1\u6709\u7269\u54c1");
          break;
        }
        // The battle item list shows only consumables in stock.
        listMenu = new SelectMenu(6, getUsableItemIds(), true, 5);
        state = 33;
        break;
      case 4: 
        listMenu = new SelectMenu(6, 3);
        state = 35;
        break;
      case 5: 
        if (afterBattleScript != null)
        {
          showOptions("\u65e0\u6cd5\u64a4\u9000");
          break;
        }
        // Fleeing fails half the time; dismissing the failure message in state 21 sees cursor 5
        // and gives up the turn (state 6).
        if (Math.abs(random.nextInt()) % 2 == 0)
        {
          showOptions("\u9003\u8dd1\u5931\u8d25");
          break;
        }
        endBattle();
        state = 0;
        break;
      default: 
        break;
      }
      break;
    case 21: 
      if (dialogMenu.animationDone) {
        switch (key) {
        case -6: 
        case -5: 
        case KEY_NUM5: 
          if (battleMenu != null)
          {
            if (battleMenu.cursor == 5) {
              state = 6;
              dialogMenu = null;
              messageLines = null;
              battleMenu = null;
              System.gc();
              break;
            }
            state = prevState;
            dialogMenu = null;
            messageLines = null;
            System.gc();
            break;
          }
          state = prevState;
          dialogMenu = null;
          messageLines = null;
          System.gc();
          break;
        default: 
          break;
        }
      }
      break;
    case 22: 
      switch (key) {
      case -7: 
        targetIndex = 0;
        skillMenu = null;
        usingSkill = false;
        System.gc();
        state = 20;
        break;
      case -6: 
      case -5: 
      case KEY_NUM5: 
        // Damage is fixed here at confirm time; the animation states only display it and then
        // apply it.
        if (playerTurn)
        {
          if (usingSkill)
          {
            switch (skillId)
            {
            case 0: 
              magicAnim = new int[1];
              magicFrames = new Image[3];
              magicFrames[0] = loadImage("/magic/00.png");
              magicFrames[1] = loadImage("/magic/01.png");
              magicFrames[2] = loadImage("/magic/02.png");
              // Magic against an enemy: base = skillPower * stat 3 * stat 5 / 100, minus base *
              // magicDefence / 300, plus a random amount below base / 10. Example: 20 * 10 * 50 /
              // 100 = 100 against magicDefence 60 gives 100 - 20 = 80 plus 0 to 9.
              damageValues[0] = ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100
                - ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100 * enemies[targetIndex].magicDefence / 300
                + Math.abs(random.nextInt() % (((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100) / 10);
              break;
            case 1: 
              magicAnim = new int[2];
              magicAnim[0] = 100;
              magicFrames = new Image[5];
              magicFrames[0] = loadImage("/magic/20.png");
              magicFrames[1] = loadImage("/magic/21.png");
              magicFrames[2] = loadImage("/magic/22.png");
              magicFrames[3] = loadImage("/magic/23.png");
              magicFrames[4] = loadImage("/magic/24.png");
              for (int i = 0; i < enemies.length; i++) {
                damageValues[i] = ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100
                  - ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100 * enemies[i].magicDefence / 300
                  + Math.abs(random.nextInt() % (((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100) / 10);
              }
              break;
            case 2: 
              magicAnim = new int[3];
              magicAnim[0] = 100;
              magicAnim[1] = 100;
              magicFrames = new Image[3];
              magicFrames[0] = loadImage("/magic/10.png");
              magicFrames[1] = loadImage("/magic/11.png");
              magicFrames[2] = loadImage("/magic/12.png");
              damageValues[0] = ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100
                - ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100 * enemies[targetIndex].magicDefence / 300
                + Math.abs(random.nextInt() % (((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100) / 10);
              break;
            case 3: 
              magicAnim = new int[1];
              magicFrames = new Image[3];
              magicFrames[0] = loadImage("/magic/30.png");
              magicFrames[1] = loadImage("/magic/31.png");
              magicFrames[2] = loadImage("/magic/32.png");
              if (!((Fighter) party.elementAt(actorIndex)).dead) {
                // Healing adds the absolute value of (random % skillPower) * stat 3 * stat 5 /
                // 1000 to the base, with the remainder taken before the multiplication.
                damageValues[0] = ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100
                  + Math.abs(random.nextInt() % ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 1000);
                break;
              }
              damageValues[0] = 0;
              break;
            case 4: 
              magicAnim = new int[1];
              magicFrames = new Image[3];
              magicFrames[0] = loadImage("/magic/40.png");
              magicFrames[1] = loadImage("/magic/41.png");
              magicFrames[2] = loadImage("/magic/42.png");
              damageValues[0] = ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100
                - ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100 * enemies[targetIndex].magicDefence / 300
                + Math.abs(random.nextInt() % (((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100) / 10);
              break;
            case 5: 
              magicAnim = new int[2];
              magicAnim[0] = 100;
              magicFrames = new Image[5];
              magicFrames[0] = loadImage("/magic/50.png");
              magicFrames[1] = loadImage("/magic/51.png");
              magicFrames[2] = loadImage("/magic/52.png");
              magicFrames[3] = loadImage("/magic/53.png");
              magicFrames[4] = loadImage("/magic/54.png");
              damageValues[0] = ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100
                - ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100 * enemies[targetIndex].magicDefence / 300
                + Math.abs(random.nextInt() % (((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100) / 10);
              break;
            case 6: 
              magicAnim = new int[1];
              magicFrames = new Image[3];
              magicFrames[0] = loadImage("/magic/30.png");
              magicFrames[1] = loadImage("/magic/31.png");
              magicFrames[2] = loadImage("/magic/32.png");
              for (int i = 0; i < party.size(); i++) {
                if (!((Fighter) party.elementAt(i)).dead) {
                  damageValues[i] = ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 100
                    + Math.abs(random.nextInt() % ((Fighter) party.elementAt(actorIndex)).skillPower * getSkillStat(skillId, 3) * getSkillStat(skillId, 5) / 1000);
                } else {
                  damageValues[i] = 0;
                }
              }
              break;
            case 7: 
              magicAnim = new int[1];
              magicFrames = new Image[3];
              magicFrames[0] = loadImage("/magic/70.png");
              magicFrames[1] = loadImage("/magic/71.png");
              magicFrames[2] = loadImage("/magic/72.png");
              // Skill 7 restores half of the target's maximum HP.
              damageValues[0] = ((Fighter) party.elementAt(targetIndex)).maxHp / 2;
              break;
            default: 
              break;
            }
            state = 28;
          }
          else {
            Fighter attacker = (Fighter) party.elementAt(actorIndex);
            // Plain attack: damage minus damage * defence / 500, plus a random amount below damage
            // / 6. Example: damage 60 against defence 50 gives 60 - 6 = 54 plus 0 to 9.
            damageValues[0] = attacker.damage - attacker.damage * enemies[targetIndex].defence / 500 
              + Math.abs(random.nextInt() % (attacker.damage / 6));
            battleMenu = null;
            state = 23;
          }
        }
        skillMenu = null;
        battleMenu = null;
        System.gc();
        break;
      case -4: 
      case KEY_NUM6: 
        // Right moves enemy targets to lower indexes, skipping fallen ones, and party targets to
        // higher indexes, wrapping at both ends.
        if (!targetParty)
        {
          do
          {
            targetIndex--;
            if (targetIndex == -1) {
              targetIndex = enemies.length - 1;
            }
          } while (enemies[targetIndex].dead);
          break;
        }
        targetIndex++;
        if (targetIndex == party.size()) {
          targetIndex = 0;
        }
        break;
      case -3: 
      case KEY_NUM4: 
        if (!targetParty)
        {
          do
          {
            targetIndex++;
            if (targetIndex == enemies.length) {
              targetIndex = 0;
            }
          } while (enemies[targetIndex].dead);
          break;
        }
        targetIndex--;
        if (targetIndex == -1) {
          targetIndex = party.size() - 1;
        }
        break;
      default: 
        break;
      }
      break;
    case 26: 
      // Any key on the game-over screen returns to the title with the same reset that script
      // command '2' performs.
      gameOverImage = null;
      party.removeAllElements();
      actors.removeAllElements();
      titleItemShown = new boolean[5];
      doorOffset = 0;
      skyY = 0;
      titleStage = 0;
      titleTick = 0;
      splashImage = null;
      System.gc();
      titleCursor = 0;
      mapPack = new ResourcePack("/ma.pak");
      menuImages = new Image[9];
      menuImages[0] = loadImage("/ui/1.png");
      menuImages[1] = loadImage("/ui/2.png");
      menuImages[2] = loadImage("/ui/3.png");
      menuImages[3] = loadImage("/ui/back.png");
      menuImages[4] = loadImage("/ui/bt.png");
      menuImages[5] = loadImage("/ui/left.png");
      menuImages[6] = loadImage("/ui/right.png");
      menuImages[7] = loadImage("/ui/sky.png");
      menuImages[8] = loadImage("/ui/one.png");
      titleFonts = new Image[5];
      musicName = "";
      if (musicOn)
      {
        music.release();
        music = new MusicPlayer("/muzic/4.mid", "audio/midi");
        music.play();
      }
      state = 9;
      break;
    case 27: 
      if (skillMenu.animationDone)
      {
        skillMenu.handleKey(key);
        switch (key) {
        case -7: 
          targetParty = false;
          targetAll = false;
          usingSkill = false;
          skillMenu = null;
          state = 20;
          break;
        case -6: 
        case -5: 
        case KEY_NUM5: 
          // Resolves the selected label to a skill id, then checks MP. Stat 1 of 1 or 2 aims at
          // the party, anything else picks the next living enemy, and stat 4 of 1 hits every
          // target.
          skillId = findSkillIndex(skillMenu.labels[skillMenu.cursor]);
          if (((Fighter) party.elementAt(actorIndex)).mp >= getSkillStat(skillId, 2))
          {
            if ((getSkillStat(skillId, 1) != 1) && (getSkillStat(skillId, 1) != 2))
            {
              do {
                targetIndex++;
                if (targetIndex == enemies.length) {
                  targetIndex = 0;
                }
              } while (enemies[targetIndex].dead);
              targetParty = false;
            }
            else {
              targetParty = true;
            }
            if (getSkillStat(skillId, 4) == 1) {
              targetAll = true;
            } else {
              targetAll = false;
            }
            usingSkill = true;
            state = 22;
            break;
          }
          showOptions("\u5185\u529b\u4e0d\u8db3");
          break;
        default: 
          break;
        }
      }
      break;
    case 29: 
      if (!infoMenu.animationDone) {
        return;
      }
      listMenu.handleKey(key);
      switch (key) {
      case -7: 
        menuBackImages = null;
        infoMenu = null;
        listMenu = null;
        memberIndex = 0;
        System.gc();
        state = 14;
        break;
      case -6: 
      case -5: 
      case KEY_NUM5: 
        if (listMenu.itemIds[0] != -1) {
          state = 30;
        }
        break;
      case -4: 
      case KEY_NUM6: 
      {
        int previous = memberIndex;
        if (memberIndex != party.size() - 1) {
          memberIndex++;
        } else {
          memberIndex = 0;
        }
        if (previous != memberIndex)
        {
          infoMenu = null;
          listMenu = null;
          menuBackImages[1] = null;
          System.gc();
          listMenu = new SelectMenu(4, getEquippableItemIds(), false, 5);
          infoMenu = new SelectMenu(14, 7, true);
          menuBackImages[1] = loadImage("/hard/" + ((Fighter) party.elementAt(memberIndex)).head + ".png");
        }
        break;
      }
      case -3: 
      case KEY_NUM4: 
      {
        int previous = memberIndex;
        if (memberIndex != 0) {
          memberIndex--;
        } else {
          memberIndex = party.size() - 1;
        }
        if (previous != memberIndex)
        {
          infoMenu = null;
          listMenu = null;
          menuBackImages[1] = null;
          System.gc();
          infoMenu = new SelectMenu(14, 7, true);
          listMenu = new SelectMenu(4, getEquippableItemIds(), false, 5);
          menuBackImages[1] = loadImage("/hard/" + ((Fighter) party.elementAt(memberIndex)).head + ".png");
        }
        break;
      }
      default: 
        break;
      }
      break;
    case 30: 
      if (!infoMenu.animationDone) {
        return;
      }
      switch (key) {
      case -7: 
        state = 29;
        break;
      case -6: 
      case -5: 
      case KEY_NUM5: 
      {
        Fighter member = (Fighter) party.elementAt(memberIndex);
        // Swapping gear: the new item leaves the stock and the old one (stored as id + 1) returns
        // to it before Fighter.equip applies the change.
        itemCounts[listMenu.itemIds[listMenu.cursor]]--;
        if (member.equipment[getItemStat(listMenu.itemIds[listMenu.cursor], 1)] != 0) {
          itemCounts[member.equipment[getItemStat(listMenu.itemIds[listMenu.cursor], 1)] - 1]++;
        }
        member.equip(listMenu.itemIds[listMenu.cursor]);
        listMenu = null;
        System.gc();
        listMenu = new SelectMenu(4, getEquippableItemIds(), false, 5);
        state = 29;
        break;
      }
      default: 
        break;
      }
      break;
    case 31: 
      if (listMenu.animationDone) {
        listMenu.handleKey(key);
        switch (key) {
        case -7: 
          menuBackImages = null;
          listMenu = null;
          scrollingText = null;
          System.gc();
          state = 14;
          break;
        case -6: 
        case -5: 
        case KEY_NUM5: 
          if ((listMenu.itemIds[0] != -1) && (getItemStat(listMenu.itemIds[listMenu.cursor], 1) > 5))
          {
            prevState = state;
            infoMenu = new SelectMenu(6, getPartyNames(), true);
            state = 32;
          }
          break;
        case -2: 
        case -1: 
        case KEY_NUM2: 
        case KEY_NUM8: 
          if (listMenu.itemIds[0] != -1)
          {
            scrollingTextX = 240;
            scrollingText = itemDescriptions[listMenu.itemIds[listMenu.cursor]];
          }
          break;
        default: 
          break;
        }
      }
      break;
    case 32: 
      if (infoMenu.animationDone) {
        infoMenu.handleKey(key);
        switch (key) {
        case -7: 
          infoMenu = null;
          System.gc();
          state = prevState;
          break;
        case -6: 
        case -5: 
        case KEY_NUM5: 
        {
          // The target list was built by getPartyNames, so its cursor is a party index.
          Fighter member = (Fighter) party.elementAt(infoMenu.cursor);
          // Categories below 8 restore a percentage of the maximum and category 8 a flat amount;
          // for example, stat 2 of 30 on maxHp 200 heals 60. Both values are then capped at their
          // maximum.
          if (getItemStat(listMenu.itemIds[listMenu.cursor], 1) < 8)
          {
            member.hp += member.maxHp * getItemStat(listMenu.itemIds[listMenu.cursor], 2) / 100;
            member.mp += member.maxMp * getItemStat(listMenu.itemIds[listMenu.cursor], 3) / 100;
          }
          else
          {
            member.hp += getItemStat(listMenu.itemIds[listMenu.cursor], 2);
            member.mp += getItemStat(listMenu.itemIds[listMenu.cursor], 3);
          }
          if (member.hp > member.maxHp) {
            member.hp = member.maxHp;
          }
          if (member.mp > member.maxMp) {
            member.mp = member.maxMp;
          }
          itemCounts[listMenu.itemIds[listMenu.cursor]]--;
          listMenu = null;
          infoMenu = null;
          System.gc();
          listMenu = new SelectMenu(10, getOwnedItemIds(), true, 5);
          if (listMenu.itemIds[0] != -1)
          {
            scrollingTextX = 240;
            scrollingText = itemDescriptions[listMenu.itemIds[listMenu.cursor]];
          }
          state = prevState;
          break;
        }
        default: 
          break;
        }
      }
      break;
    case 33: 
      if (listMenu.animationDone) {
        listMenu.handleKey(key);
        switch (key) {
        case -7: 
          listMenu = null;
          System.gc();
          state = 20;
          break;
        case -6: 
        case -5: 
        case KEY_NUM5: 
          state = 34;
          break;
        default: 
          break;
        }
      }
      break;
    case 34: 
      switch (key) {
      case -7: 
        targetParty = false;
        usingSkill = false;
        targetAll = false;
        usingItem = false;
        state = 33;
        break;
      case -6: 
      case -5: 
      case KEY_NUM5: 
        targetParty = true;
        usingSkill = false;
        targetAll = false;
        usingItem = true;
        // Category 8 restores HP flat when its stat 2 is positive, otherwise MP flat; other
        // categories restore a percentage. HP items outside category 7 do nothing for a fallen
        // member. The item is spent here, before the animation plays.
        if (getItemStat(listMenu.itemIds[listMenu.cursor], 1) == 8)
        {
          if (getItemStat(listMenu.itemIds[listMenu.cursor], 2) > 0) {
            damageValues[0] = getItemStat(listMenu.itemIds[listMenu.cursor], 2);
          }
          else {
            restoreMp = true;
            damageValues[0] = getItemStat(listMenu.itemIds[listMenu.cursor], 3);
          }
        }
        else
        {
          Fighter member = (Fighter) party.elementAt(targetIndex);
          if (getItemStat(listMenu.itemIds[listMenu.cursor], 2) > 0)
          {
            damageValues[0] = member.maxHp * getItemStat(listMenu.itemIds[listMenu.cursor], 2) / 100;
            if ((getItemStat(listMenu.itemIds[listMenu.cursor], 1) != 7) && member.dead) {
              damageValues[0] = 0;
            }
          }
          else
          {
            restoreMp = true;
            damageValues[0] = member.maxMp * getItemStat(listMenu.itemIds[listMenu.cursor], 3) / 100;
          }
        }
        itemCounts[listMenu.itemIds[listMenu.cursor]]--;
        listMenu = null;
        battleMenu = null;
        System.gc();
        state = 24;
        break;
      case -4: 
      case KEY_NUM6: 
        targetIndex++;
        if (targetIndex == party.size()) {
          targetIndex = 0;
        }
        break;
      case -3: 
      case KEY_NUM4: 
        targetIndex--;
        if (targetIndex == -1) {
          targetIndex = party.size() - 1;
        }
        break;
      default: 
        break;
      }
      break;
    case 35: 
      if (listMenu.animationDone) {
        switch (key) {
        case -7: 
          memberIndex = 0;
          listMenu = null;
          System.gc();
          state = 20;
          break;
        case -4: 
        case KEY_NUM6: 
          memberIndex++;
          if (memberIndex > party.size() - 1) {
            memberIndex = 0;
          }
          break;
        case -3: 
        case KEY_NUM4: 
          memberIndex--;
          if (memberIndex < 0) {
            memberIndex = party.size() - 1;
          }
          break;
        default: 
          break;
        }
      }
      break;
    case 36: 
    {
      // Remembers the member so that the skill list and portrait are rebuilt only when left or
      // right actually changed it.
      int previous = memberIndex;
      if (listMenu.animationDone) {
        listMenu.handleKey(key);
        switch (key) {
        case -7: 
          menuBackImages = null;
          listMenu = null;
          scrollingText = null;
          memberIndex = 0;
          System.gc();
          state = 14;
          break;
        case -4: 
        case KEY_NUM6: 
          memberIndex++;
          if (memberIndex > party.size() - 1) {
            memberIndex = 0;
          }
          break;
        case -3: 
        case KEY_NUM4: 
          memberIndex--;
          if (memberIndex < 0) {
            memberIndex = party.size() - 1;
          }
          break;
        case -2: 
        case -1: 
        case KEY_NUM2: 
        case KEY_NUM8: 
          if (!listMenu.labels[0].endsWith("\u6682\u672a\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd"))
          {
            scrollingTextX = 240;
            for (int i = 0; i < skillDescriptions.length; i++) {
              if (listMenu.labels[listMenu.cursor].endsWith(skillNames[i]))
              {
                scrollingText = skillDescriptions[i];
                break;
              }
            }
          }
          break;
        default: 
          break;
        }
        if (previous != memberIndex)
        {
          listMenu = null;
          menuBackImages[1] = null;
          System.gc();
          menuBackImages[1] = loadImage("/hard/" + ((Fighter) party.elementAt(memberIndex)).head + ".png");
          listMenu = new SelectMenu(10, getLearnedSkillNames(), true);
          if (!listMenu.labels[0].endsWith("\u6682\u672a\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd"))
          {
            scrollingTextX = 240;
            for (int i = 0; i < skillDescriptions.length; i++) {
              if (listMenu.labels[listMenu.cursor].endsWith(skillNames[i]))
              {
                scrollingText = skillDescriptions[i];
                break;
              }
            }
          }
        }
      }
      break;
    }
    case 39: 
      if (listMenu.animationDone) {
        listMenu.handleKey(key);
        switch (key) {
        case -7: 
          listMenu = null;
          menuBackImages = null;
          scrollingText = null;
          System.gc();
          state = 0;
          break;
        case -6: 
        case -5: 
        case KEY_NUM5: 
          // mode 6 is buying, otherwise selling for half the price
          if (listMenu.mode == 6)
          {
            // Buying needs the full price (stat 0); selling pays half rounded down, for example 37
            // for a price of 75, and rebuilds the list when a stock runs out so the sold-out item
            // disappears.
            if (money >= getItemStat(listMenu.itemIds[listMenu.cursor], 0))
            {
              money -= getItemStat(listMenu.itemIds[listMenu.cursor], 0);
              itemCounts[listMenu.itemIds[listMenu.cursor]]++;
            }
            break;
          }
          if (listMenu.itemIds[0] != -1)
          {
            money += getItemStat(listMenu.itemIds[listMenu.cursor], 0) >> 1;
            itemCounts[listMenu.itemIds[listMenu.cursor]]--;
            if (itemCounts[listMenu.itemIds[listMenu.cursor]] == 0)
            {
              listMenu = null;
              System.gc();
              listMenu = new SelectMenu(10, getOwnedItemIds(), true, 7);
            }
          }
          break;
        case -2: 
        case -1: 
        case KEY_NUM2: 
        case KEY_NUM8: 
          if ((listMenu.mode == 6) && (listMenu.itemIds[0] != -1))
          {
            scrollingTextX = 240;
            scrollingText = itemDescriptions[listMenu.itemIds[listMenu.cursor]];
          }
          break;
        default: 
          break;
        }
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Stops movement in the released direction and puts the hero back on its first walk frame.
   */
  protected void keyReleased(int key)
  {
    switch (key) {
    case -4: 
    case KEY_NUM6: 
      resetHeroIdle();
      moveRightHeld = false;
      break;
    case -3: 
    case KEY_NUM4: 
      resetHeroIdle();
      moveLeftHeld = false;
      break;
    case -2: 
    case KEY_NUM8: 
      resetHeroIdle();
      moveDownHeld = false;
      break;
    case -1: 
    case KEY_NUM2: 
      resetHeroIdle();
      moveUpHeld = false;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Sets the hero's frameIndex to 0 when it faces one of the four directions; with no actors it
   * does nothing.
   */
  public void resetHeroIdle() {
    if (actors.size() > 0) {
      switch (((Fighter) actors.elementAt(0)).state) {
      case 0: 
        ((Fighter) actors.elementAt(0)).frameIndex = 0;
        break;
      case 1: 
        ((Fighter) actors.elementAt(0)).frameIndex = 0;
        break;
      case 2: 
        ((Fighter) actors.elementAt(0)).frameIndex = 0;
        break;
      case 3: 
        ((Fighter) actors.elementAt(0)).frameIndex = 0;
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * True as soon as the count of fallen members equals the party size; an empty party gives false.
   */
  public boolean isPartyDead()
  {
    int dead = 0;
    for (int j = 0; j < party.size(); j++) {
      if (((Fighter) party.elementAt(j)).dead) {
        dead++;
      }
      if (dead == party.size()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * An empty enemy array counts as all dead.
   */
  public boolean areEnemiesDead() {
    int dead = 0;
    for (int j = 0; j < enemies.length; j++)
    {
      if (enemies[j].dead) {
        dead++;
      }
    }
    if (dead == enemies.length) {
      return true;
    }
    return false;
  }
  
  /**
   * One game tick. Script lines run first, one per tick and only in states 0, 1 and 8; after the
   * last line the script is cleared and play returns to state 0. Then the current state's own
   * update runs.
   */
  public void updateGame() {
    if (scriptLines.size() > 0) {
      switch (state) {
      case 0: 
      case 1: 
      case 8: 
        if (scriptPos < scriptLines.size())
        {
          executeCommand();
          break;
        }
        loadedFromSave = false;
        scriptLines.removeAllElements();
        state = 0;
        scriptPos = 0;
        break;
      default: 
        break;
      }
    }
    
    switch (state) {
    case 0: 
      if (scriptLines.size() == 0)
      {
        handleMoveKeys();
        updateWanderers();
      }
      break;
    case 4: 
      updateMovement();
      break;
    case 6: 
    {
      // an enemy whose gauge is full attacks a random living member
      for (int i = 0; i < enemies.length; i++) {
        if (enemies[i].dead || (enemyGauge[i] != enemies[i].attackSpeed)) {
          continue;
        }
        // The timer drops once per attack by this enemy, so skill 4's effect lasts three of its
        // attacks.
        if (enemies[i].effectTimers[0] > 0) {
          enemies[i].effectTimers[0]--;
        }
        enemyGauge[i] = 0;
        targetParty = false;
        targetAll = false;
        playerTurn = false;
        actorIndex = i;
        do
        {
          targetIndex = Math.abs(random.nextInt()) % party.size();
        } while (((Fighter) party.elementAt(targetIndex)).dead);
        Fighter target = (Fighter) party.elementAt(targetIndex);
        if (target.defending) {
          // Enemy damage: damage minus damage * defence / 500 (doubled when defending), plus a
          // random amount below damage / 5. Example: damage 50 against defence 100 gives 40 to 49,
          // or 30 to 39 when defending.
          damageValues[0] = enemies[actorIndex].damage - enemies[actorIndex].damage * target.defence * 2 / 500 
            + Math.abs(random.nextInt() % (enemies[actorIndex].damage / 5));
        }
        else
        {
          damageValues[0] = enemies[actorIndex].damage - enemies[actorIndex].damage * target.defence / 500 
            + Math.abs(random.nextInt() % (enemies[actorIndex].damage / 5));
        }
        // The lunge step per frame is a fifth of the distance to a point 10 pixels short of the
        // target. Example: enemy 1 at (24, 126) attacking member 0 at (66, 234) gives steps -6 and
        // -19, so after five frames it is drawn at (54, 221).
        attackStepX = (ENEMY_X[i] - PARTY_X[targetIndex] + 10) / 5;
        attackStepY = (ENEMY_Y[i] - PARTY_Y[targetIndex] + 10) / 5;
        state = 19;
        return;
      }
      // a member whose gauge is full gets the battle menu
      for (int i = 0; i < party.size(); i++) {
        Fighter member = (Fighter) party.elementAt(i);
        if (member.dead || (partyGauge[i] != member.attackSpeed)) {
          continue;
        }
        usingSkill = false;
        targetAll = false;
        playerTurn = true;
        partyGauge[i] = 0;
        actorIndex = i;
        targetParty = false;
        ((Fighter) party.elementAt(actorIndex)).defending = false;
        battleMenu = new SelectMenu();
        state = 20;
        return;
      }
      // When no one is ready, gauges fill by gaugeRate (halved while an enemy's effect timer runs)
      // and clamp at attackSpeed. Example: rate 7 and attackSpeed 100 reach 98 after 14 ticks and
      // 100 on the 15th.
      for (int i = 0; i < enemies.length; i++) {
        if (!enemies[i].dead)
        {
          if (enemies[i].effectTimers[0] > 0) {
            enemyGauge[i] += enemies[i].gaugeRate >> 1;
          } else {
            enemyGauge[i] += enemies[i].gaugeRate;
          }
          if (enemyGauge[i] > enemies[i].attackSpeed) {
            enemyGauge[i] = enemies[i].attackSpeed;
          }
        } else {
          enemyGauge[i] = 0;
        }
      }
      for (int i = 0; i < party.size(); i++) {
        Fighter member = (Fighter) party.elementAt(i);
        if (!member.dead)
        {
          partyGauge[i] += member.gaugeRate;
          if (partyGauge[i] > member.attackSpeed) {
            partyGauge[i] = member.attackSpeed;
          }
        } else {
          partyGauge[i] = 0;
        }
      }
      break;
    }
    case 7: 
      updateCameraScroll();
      break;
    case 8: 
      loadGame();
      break;
    case 19: 
      // Five frames forward showing the attack frame, then back; on the eleventh frame the offsets
      // are cleared and the damage numbers follow.
      animTick++;
      if (animTick > 5)
      {
        attackOffsetX -= attackStepX;
        attackOffsetY -= attackStepY;
        enemies[actorIndex].sprite.setFrame(0);
      }
      else {
        attackOffsetX += attackStepX;
        attackOffsetY += attackStepY;
        enemies[actorIndex].sprite.setFrame(1);
      }
      if (animTick > 10)
      {
        animTick = 0;
        attackStepX = 0;
        attackStepY = 0;
        attackOffsetX = 0;
        attackOffsetY = 0;
        playerTurn = false;
        state = 24;
      }
      break;
    case 23: 
      // Member attack timeline by animTick: 0 to 5 wind-up frames, 6 to 11 drawn 10 pixels right
      // of and below the target, 12 and 13 the strike frame, 14 to 25 recovery back in its slot,
      // and at 26 the numbers.
      if (animTick < 6)
      {
        ((Fighter) party.elementAt(actorIndex)).drawFrame = animTick >> 1;
      }
      else if (animTick < 12) {
        ((Fighter) party.elementAt(actorIndex)).drawFrame = 2 - (animTick - 6 >> 1);
        attackOffsetX = ENEMY_X[targetIndex] - PARTY_X[actorIndex] + 10;
        attackOffsetY = ENEMY_Y[targetIndex] - PARTY_Y[actorIndex] + 10;
      }
      else if (animTick < 14) {
        ((Fighter) party.elementAt(actorIndex)).drawFrame = 3;
      }
      else if (animTick < 20) {
        ((Fighter) party.elementAt(actorIndex)).drawFrame = animTick - 14 >> 1;
      }
      else
      {
        if (animTick >= 26)
        {
          animTick = 0;
          attackStepX = 0;
          attackStepY = 0;
          attackOffsetX = 0;
          attackOffsetY = 0;
          state = 24;
          return;
        }
        ((Fighter) party.elementAt(actorIndex)).drawFrame = 2 - (animTick - 20 >> 1);
        attackOffsetX = 0;
        attackOffsetY = 0;
      }
      animTick++;
      break;
    case 25: 
      if (!rewardsGiven)
      {
        // The three drop rolls below draw from indexes 17 to 26, 0 to 16 and 27 to 35 of this
        // list.
        int[] dropTable = { 2, 5, 8, 11, 14, 17, 20, 23, 66, 26, 29, 32, 35, 40, 59, 49, 54, 
          41, 42, 43, 44, 57, 58, 60, 61, 62, 63, 45, 46, 48, 48, 50, 51, 52, 53, 56 };
        int expGain = 0;
        int goldGain = 0;
        // Experience and money are sums over all enemies, with money taken from each enemy's head
        // value.
        for (int k = 0; k < enemies.length; k++) {
          expGain += enemies[k].experience;
          goldGain += enemies[k].head;
        }
        money += goldGain;
        scriptLines.addElement("\u5f97\u5230\uff1a" + expGain + "\u7ecf\u9a8c");
        scriptLines.addElement("\u5f97\u5230\uff1a" + goldGain + "\u5e03\u5e01");
        for (int k = 0; k < party.size(); k++)
        {
          Fighter member = (Fighter) party.elementAt(k);
          member.exp += expGain;
          // levelUp is called once per member per battle.
          if (member.levelUp())
          {
            scriptLines.addElement(member.name + "\u5347\u7ea7\u81f3\uff1a" + member.level + "\u7ea7");
            switch (member.growthType)
            {
            case 0: 
              if (member.level == 7) {
                member.addSkill(6);
                scriptLines.addElement(member.name + "\u638c\u63e1\u4e86\uff1a" + skillNames[6]);
              }
              break;
            default: 
              break;
            }
          }
        }
        // rollRandomChance(n) is true n% of the time: 1% for an item from indexes 17 to 26, 2%
        // from 0 to 16, and 20% from 27 to 35.
        if (rollRandomChance(1))
        {
          int pick = Math.abs(random.nextInt() % 10) + 17;
          itemCounts[dropTable[pick]]++;
          scriptLines.addElement("\u5f97\u5230\uff1a" + itemNames[dropTable[pick]] + "\u4e00\u4e2a");
        }
        if (rollRandomChance(2))
        {
          int pick = Math.abs(random.nextInt() % 17);
          itemCounts[dropTable[pick]]++;
          scriptLines.addElement("\u5f97\u5230\uff1a" + itemNames[dropTable[pick]] + "\u4e00\u4e2a");
        }
        if (rollRandomChance(20))
        {
          int pick = Math.abs(random.nextInt() % 9) + 27;
          itemCounts[dropTable[pick]]++;
          scriptLines.addElement("\u5f97\u5230\uff1a" + itemNames[dropTable[pick]] + "\u4e00\u4e2a");
        }
        rewardsGiven = true;
        break;
      }
      // Reward lines are shown one per visit: showOptions switches to state 21, and closing that
      // returns here for the next line. One extra tick after the last line clears the queue, loads
      // any after-battle script and leaves the battle.
      if (rewardIndex < scriptLines.size()) {
        showOptions((String) scriptLines.elementAt(rewardIndex));
      }
      rewardIndex++;
      if (rewardIndex <= scriptLines.size()) {
        return;
      }
      rewardIndex = 0;
      scriptLines.removeAllElements();
      rewardsGiven = false;
      if (afterBattleScript != null) {
        loadScript(decodeUtf8(mapPack.decompressEntry(afterBattleScript)));
      }
      endBattle();
      state = 0;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Game loop: update, request a repaint, then yield until at least 100 ms have passed since the
   * frame began, which caps it at about ten ticks per second. repaint only queues a paint, which
   * the display thread runs later.
   */
  public void run()
  {
    while (true) {
      long frameStart = System.currentTimeMillis();
      updateGame();
      repaint();
      while (System.currentTimeMillis() - frameStart <= 100L) {
        Thread.yield();
      }
    }
  }
  
  /**
   * Combines four bytes with bytes[0] as the most significant; only bytes[3] is masked to 0xFF.
   */
  public static int bytesToInt(byte[] bytes) {
    return bytes[0] << 24 | bytes[1] << 16 | bytes[2] << 8 | bytes[3] & 0xFF;
  }
  
  /**
   * Decodes one-, two- and three-byte UTF-8 style sequences from data[offset] onward, covering
   * length bytes, then leaves out the first decoded char when building the result.
   */
  public static String decodeString(byte[] data, int offset, int length) {
    char[] chars = new char[length * 2];
    int pos = 0;
    int count = 0;
    while (pos < length)
    {
      try
      {
        char c;
        if ((data[pos + offset] & 0x80) != 0) {
          if ((data[pos + offset] & 0x20) != 0)
          {
            c = (char) (((data[pos + offset] & 0xF) << 12) + 
              ((data[pos + 1 + offset] & 0x3F) << 6) + 
              (data[pos + 2 + offset] & 0x3F));
            pos += 3;
          }
          else {
            c = (char) (((data[pos + offset] & 0x1F) << 6) + 
              (data[pos + 1 + offset] & 0x3F));
            pos += 2;
          }
        } else {
          c = (char) data[pos + offset];
          pos++;
        }
        chars[count++] = c;
      }
      catch (Exception e) {}
    }
    return new String(chars, 1, count - 1);
  }
  
  /**
   * Each item record is 10 two-byte values after the two-byte count, so item 3 stat 1 starts at
   * byte 3 * 20 + 1 * 2 + 2 = 64. The high byte is not masked, so results are signed 16-bit
   * values.
   */
  public static int getItemStat(int item, int stat)
  {
    int i = item * 10 * 2 + stat * 2 + 2;
    return itemData[i] << 8 | itemData[i + 1] & 0xFF;
  }
  
  /**
   * Skill records hold 6 values: skill 2 stat 3 starts at 2 * 12 + 3 * 2 + 2 = 32.
   */
  public static int getSkillStat(int skill, int stat) {
    int i = skill * 6 * 2 + stat * 2 + 2;
    return skillData[i] << 8 | skillData[i + 1] & 0xFF;
  }
  
  /**
   * Character records hold 21 values, 42 bytes each, after the two-byte count.
   */
  public static int getCharacterStat(int character, int stat) {
    int i = character * 21 * 2 + stat * 2 + 2;
    return characterData[i] << 8 | characterData[i + 1] & 0xFF;
  }
  
  // Reads a '|'-separated list of alternating names and descriptions.
  private void loadNamePairs(String path, int count, String[] names, String[] descriptions)
  {
    // Looks in mapPack first and falls back to commonPack. Piece k goes to names[k / 2] when k is
    // even and to descriptions[k / 2] when odd, so "A|a|B|b|" fills two pairs; text after the
    // final '|' is ignored.
    String text = null;
    if (mapPack != null) {
      text = mapPack.getString(path);
    }
    if (text == null) {
      text = commonPack.getString(path);
    }
    int index = 0;
    int start = 0;
    for (int k = 0; k < text.length(); k++) {
      if (text.charAt(k) == '|')
      {
        if (index % 2 == 0) {
          names[index / 2] = new String(text.substring(start, k));
        } else {
          descriptions[index / 2] = new String(text.substring(start, k));
        }
        index++;
        start = k + 1;
      }
    }
  }
  
  /**
   * Parses the header, skips the cell data (later read straight from mapData), then reads the exit
   * list as a two-byte cell index, a name length and the name bytes. The tile sheet is cut into
   * tileWidth x tileHeight frames for drawMapLayer.
   */
  public void loadMap(String mapPath, String tilesPath) {
    mapReadPos = 0;
    stepCount = 0;
    mapData = mapPack.decompressEntry(mapPath);
    mapWidth = readMapByte();
    mapHeight = readMapByte();
    tileWidth = readMapByte();
    tileHeight = readMapByte();
    // Cells take two bytes each, so a 30x40 map skips 2400 bytes.
    mapReadPos += mapWidth * mapHeight * 2;
    int exitCount = readMapByte();
    exitTiles = new int[exitCount];
    exitScripts = new String[exitCount];
    for (int j = 0; j < exitCount; j++)
    {
      int high = readMapByte();
      int low = readMapByte();
      // Exit cell index with the first byte high, in the same form that findExit computes.
      exitTiles[j] = high << 8 | low & 0xFF;
      int nameLength = readMapByte();
      String name = new String(mapData, mapReadPos, nameLength);
      mapReadPos += nameLength;
      exitScripts[j] = name;
      System.gc();
    }
    Image tiles = mapPack.getImage(tilesPath);
    tileSprite = new Sprite(tiles, tileWidth, tileHeight);
  }
  
  public int getTileLayerValue(int col, int row, int layer)
  {
    // Cell (col, row) of layer L sits at (row * mapWidth + col) * 2 + L + 4; for example, column
    // 3, row 2, layer 1 on a 30-wide map is (60 + 3) * 2 + 5 = 131. abs removes the walkability
    // sign for drawing.
    return Math.abs(mapData[(row * mapWidth + col) * 2 + layer + 4]);
  }
  
  /**
   * Keeps the sign, which canActorMoveTo uses to tell walkable cells from blocked ones.
   */
  public int getRawTileValue(int col, int row, int layer) {
    return mapData[(row * mapWidth + col) * 2 + layer + 4];
  }
  
  /**
   * Converts a map pixel to a cell index; for example, (40, 70) with 16-pixel tiles on a 30-wide
   * map gives 2 + 4 * 30 = 122. Returns the first matching exit, or -1.
   */
  public int findExit(int x, int y) {
    int tile = x / tileWidth + y / tileHeight * mapWidth;
    for (int i = 0; i < exitTiles.length; i++) {
      if (tile == exitTiles[i]) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Returns the byte sign-extended, so stored values above 127 read as negative.
   */
  public int readMapByte()
  {
    byte value = mapData[mapReadPos];
    mapReadPos++;
    return value;
  }
  
  /**
   * Opening with create makes the store exist; any exception counts as no save.
   */
  public boolean hasSaveRecord() {
    boolean found = false;
    try
    {
      RecordStore store = RecordStore.openRecordStore("S1", true);
      if (store.getNumRecords() > 0) {
        found = true;
      } else {
        found = false;
      }
      store.closeRecordStore();
    } catch (Exception e) {}
    return found;
  }
  
  /**
   * Writes a single record whose field order loadGame must read back exactly. Strings are written
   * as a length followed by chars. scriptVars, quests and music settings are not part of the
   * record.
   */
  public void saveGame()
  {
    try
    {
      // Opening with create first ensures the store exists, so the delete that follows has
      // something to remove and the new store's first record gets id 1.
      RecordStore.openRecordStore("S1", true).closeRecordStore();
      RecordStore.deleteRecordStore("S1");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      
      Fighter hero = (Fighter) actors.elementAt(0);
      out.writeInt(hero.posX);
      out.writeInt(hero.posY);
      out.writeInt(scrollX);
      out.writeInt(scrollY);
      for (int k = 0; k < gameVars.length; k++) {
        out.writeInt(gameVars[k]);
      }
      out.writeInt(packName.length());
      for (int k = 0; k < packName.length(); k++) {
        out.writeChar(packName.charAt(k));
      }
      out.writeInt(savedScript.length());
      for (int k = 0; k < savedScript.length(); k++) {
        out.writeChar(savedScript.charAt(k));
      }
      String task = taskText == null ? "" : taskText;
      out.writeInt(task.length());
      for (int k = 0; k < task.length(); k++) {
        out.writeChar(task.charAt(k));
      }
      out.writeInt(money);
      for (int k = 0; k < itemCounts.length; k++) {
        out.writeInt(itemCounts[k]);
      }
      int size = party.size();
      out.writeInt(size);
      for (int i1 = 0; i1 < size; i1++)
      {
        Fighter member = (Fighter) party.elementAt(i1);
        out.writeInt(member.growthType);
        out.writeInt(member.level);
        out.writeInt(member.exp);
        out.writeInt(member.expToNext);
        out.writeInt(member.hp);
        out.writeInt(member.maxHp);
        out.writeInt(member.mp);
        out.writeInt(member.maxMp);
        out.writeInt(member.damage);
        out.writeInt(member.defence);
        out.writeInt(member.skillPower);
        out.writeInt(member.magicDefence);
        out.writeInt(member.bonusHp);
        out.writeInt(member.bonusMp);
        out.writeInt(member.gaugeRate);
        out.writeInt(member.intellect);
        out.writeInt(member.strength);
        for (int i2 = 0; i2 < member.skillIds.length; i2++) {
          out.writeInt(member.skillIds[i2]);
        }
        for (int i2 = 0; i2 < member.equipment.length; i2++) {
          out.writeInt(member.equipment[i2]);
        }
      }
      
      RecordStore store = RecordStore.openRecordStore("S1", true);
      byte[] record = bytes.toByteArray();
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();
      bytes.close();
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Rebuilds the hero, party and inventory from the record in the order saveGame wrote them,
   * switches to the saved pack, and replays the saved script under state 1 with loadedFromSave
   * set. Exceptions are swallowed.
   */
  public void loadGame()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("S1", true);
      if (store.getNumRecords() <= 0)
      {
        store.closeRecordStore();
        return;
      }
      byte[] record = store.getRecord(1);
      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream in = new DataInputStream(bytes);
      
      actors.removeAllElements();
      // The hero is recreated at its saved screen position; the replayed commands leave it there
      // while loadedFromSave is set.
      actors.addElement(new Fighter(0, 0));
      party.removeAllElements();
      
      Fighter hero = (Fighter) actors.elementAt(0);
      hero.posX = in.readInt();
      hero.posY = in.readInt();
      scrollX = in.readInt();
      scrollY = in.readInt();
      for (int k = 0; k < gameVars.length; k++) {
        gameVars[k] = in.readInt();
      }
      int length = in.readInt();
      String pack = "";
      for (int i = 0; i < length; i++) {
        pack = pack + in.readChar();
      }
      packName = pack;
      mapPack = new ResourcePack(pack);
      
      int scriptLength = in.readInt();
      String script = "";
      for (int i = 0; i < scriptLength; i++) {
        script = script + in.readChar();
      }
      savedScript = script;
      currentScript = script;
      
      int taskLength = in.readInt();
      taskText = "";
      for (int i = 0; i < taskLength; i++) {
        taskText = taskText + in.readChar();
      }
      money = in.readInt();
      for (int k = 0; k < itemCounts.length; k++) {
        itemCounts[k] = in.readInt();
      }
      int memberCount = in.readInt();
      for (int j = 0; j < memberCount; j++)
      {
        int type = in.readInt();
        party.addElement(new Fighter(type, party.size()));
        Fighter member = (Fighter) party.elementAt(j);
        member.level = in.readInt();
        member.exp = in.readInt();
        member.expToNext = in.readInt();
        member.hp = in.readInt();
        member.maxHp = in.readInt();
        member.mp = in.readInt();
        member.maxMp = in.readInt();
        member.damage = in.readInt();
        member.defence = in.readInt();
        member.skillPower = in.readInt();
        member.magicDefence = in.readInt();
        member.bonusHp = in.readInt();
        member.bonusMp = in.readInt();
        member.gaugeRate = in.readInt();
        member.intellect = in.readInt();
        member.strength = in.readInt();
        for (int i1 = 0; i1 < member.skillIds.length; i1++) {
          member.skillIds[i1] = in.readInt();
        }
        for (int i1 = 0; i1 < member.equipment.length; i1++) {
          member.equipment[i1] = in.readInt();
        }
      }
      
      // loadedFromSave is set right after the script is queued and before its first line runs on
      // the next update.
      loadScript(decodeUtf8(mapPack.decompressEntry(script)));
      loadedFromSave = true;
      savedScript = script;
      currentScript = script;
      state = 1;
      in.close();
      store.closeRecordStore();
      System.gc();
    }
    catch (Exception e) {}
  }
  
  // Draws `chances` distinct numbers from 1..100 and tests one more against them.
  public boolean rollRandomChance(int chances)
  {
    // Each new pick is redrawn until it differs from all earlier ones, so with n distinct values
    // out of 100 the final roll matches with probability n / 100; for example,
    // rollRandomChance(20) is true 20% of the time.
    int[] picks = new int[chances];
    int distinct = 0;
    int j = 0;
    while (j < chances) {
      while (true) {
        picks[j] = Math.abs(random.nextInt()) % 100 + 1;
        for (int i = 0; i < j; i++) {
          if (picks[j] != picks[i]) {
            distinct++;
          }
        }
        if (distinct == j) {
          distinct = 0;
          j++;
          break;
        }
        distinct = 0;
      }
    }
    int roll = Math.abs(random.nextInt()) % 100 + 1;
    for (int i = 0; i < chances; i++) {
      if (roll == picks[i]) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Draws the text four times, shifted one pixel in each direction, in outlineColor, then once in
   * color on top.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor)
  {
    g.setColor(outlineColor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }
  
  // Splits text into lines no wider than maxWidth; mode 1 counts every char as 20 pixels.
  public static String[] wrapText(String text, int maxWidth, int mode)
  {
    // A line breaks when the running width exceeds maxWidth or at '\n'; the character that
    // overflowed starts the next line, and a newline is dropped. Example in mode 1 with maxWidth
    // 260: 13 characters reach 260 and the 14th makes 280, so the first line holds 13.
    int start = 0;
    int end = 0;
    int width = 0;
    Vector lines = new Vector(90);
    for (int i = 0; i < text.length(); i++)
    {
      if (mode == 1) {
        width += 20;
      } else {
        width += FONT.charWidth(text.charAt(i));
      }
      if ((width > maxWidth) || (text.charAt(i) == '\n'))
      {
        end = i;
        lines.addElement(new String(text.substring(start, end)));
        start = i;
        if (text.charAt(i) == '\n') {
          start++;
        }
        if (text.charAt(i) == '\n') {
          width = 0;
        } else {
          // After a width break, the new line's width restarts from that character's font width,
          // in either mode.
          width = FONT.charWidth(text.charAt(i));
        }
      }
    }
    // Whatever follows the last break becomes the final line; an empty text gives an empty array.
    if (end < text.length())
    {
      if (text.charAt(end) == '\n') {
        end++;
      }
      lines.addElement(new String(text.substring(end, text.length())));
    }
    String[] result = new String[lines.size()];
    for (int k = 0; k < lines.size(); k++) {
      result[k] = (String) lines.elementAt(k);
    }
    return result;
  }
}
