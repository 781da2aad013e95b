/*
 * Holds one combatant's stats, equipment, skills and animation state. The constructor fills base
 * stats from GameCanvas tables by type. Types below 3 then get a sprite from the common pack, a
 * level, starting strength and intellect, one starting item, and HP/MP derived from those. Other
 * types load a sprite from /fightman/ and one effect timer. equip, unequip and levelUp recompute
 * maxHp, maxMp, damage and gaugeRate from strength, intellect, bonus values and the item in
 * equipment slot 4. state picks both the direction used by move and the sheet row used by
 * drawSprite, while nextFrame cycles the column.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Fighter {
    public int side;
    public int growthType;
    public String name;
    public int attackSpeed;
    public int experience;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int skillPower;
    public int speed;
    public int head;
    public int damage;
    public int gaugeRate;
    public int magicDefence;
    public int defence;
    public int frameWidth;
    public int frameHeight;
    public int rows;
    public int columns;
    public int moveSpeed;
    public int boneX;
    public int boneY;
    public int spriteWidth;
    public int spriteHeight;
    public Sprite sprite;
    public Image[] frames;
    public int frameIndex;
    public int state;
    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    public int frameTick;
    public int drawFrame;
    public boolean isHero;
    public boolean active;
    public String script;
    public boolean dead;
    public boolean defending;
    // Hero-specific fields
    public int level;
    public int exp;
    public int expToNext;
    public int strength;     // 力量 → 决定HP上限与伤害
    public int intellect;    // 智力 → 决定MP上限与闪避
    public int bonusHp;      // 装备附加HP
    public int bonusMp;      // 装备附加MP
    public int[] equipment;
    public int[] skillIds;
    public int[] effectTimers;

    // 按类型初始化, 类型小于3为英雄
    public Fighter(int type, int side) {
        // Only type 0 sets isHero, though types 1 and 2 also receive the hero fields below.
        if (type == 0) {
            this.isHero = true;
        }
        this.side = side;
        // Stat columns 0 to 20 map onto these fields in order; growthType later selects levelUp
        // gains and loadFrames images.
        this.growthType = GameCanvas.getCharacterStat(type, 0);
        this.name = GameCanvas.characterNames[type];
        this.attackSpeed = GameCanvas.getCharacterStat(type, 1);
        this.experience = GameCanvas.getCharacterStat(type, 2);
        this.hp = GameCanvas.getCharacterStat(type, 3);
        this.maxHp = this.hp;
        this.mp = GameCanvas.getCharacterStat(type, 4);
        this.maxMp = this.mp;
        this.skillPower = GameCanvas.getCharacterStat(type, 5);
        this.speed = GameCanvas.getCharacterStat(type, 6);
        this.head = GameCanvas.getCharacterStat(type, 7);
        this.damage = GameCanvas.getCharacterStat(type, 8);
        this.defence = GameCanvas.getCharacterStat(type, 9);
        this.gaugeRate = GameCanvas.getCharacterStat(type, 10);
        this.magicDefence = GameCanvas.getCharacterStat(type, 11);
        this.frameWidth = GameCanvas.getCharacterStat(type, 12);
        this.frameHeight = GameCanvas.getCharacterStat(type, 13);
        this.rows = GameCanvas.getCharacterStat(type, 14);
        this.columns = GameCanvas.getCharacterStat(type, 15);
        this.moveSpeed = GameCanvas.getCharacterStat(type, 16);
        this.boneX = GameCanvas.getCharacterStat(type, 17);
        this.boneY = GameCanvas.getCharacterStat(type, 18);
        this.spriteWidth = GameCanvas.getCharacterStat(type, 19);
        this.spriteHeight = GameCanvas.getCharacterStat(type, 20);
        
        if (type < 3) {
            Image spriteImage = GameCanvas.commonPack.getImage("/" + GameCanvas.characterDescriptions[type]);
            this.sprite = new Sprite(spriteImage, this.frameWidth, this.frameHeight);
            // 初始化英雄特有字段
            this.level = 1;
            this.expToNext = 100;
            // Each slot holds an item id plus one, with 0 meaning empty; equip takes the slot
            // index from item stat column 1.
            this.equipment = new int[6];
            this.skillIds = new int[4];
            // 初始属性
            switch (type) {
                case 0:
                    strength = 18;
                    intellect = 18;
                    skillIds[0] = 4;
                    // equip runs before HP and MP are computed, so the starting item's bonusHp and
                    // bonusMp are included by the lines below.
                    equip(33);
                    break;
                case 1:
                    strength = 15;
                    intellect = 21;
                    skillIds[0] = 1;
                    skillIds[1] = 2;
                    equip(38);
                    break;
                case 2:
                    strength = 21;
                    intellect = 15;
                    equip(36);
                    break;
            }
            // Before item bonuses, type 0's strength 18 gives 540 HP and its intellect 18 gives
            // 360 MP.
            hp = bonusHp + strength * 30;
            maxHp = hp;
            mp = bonusMp + intellect * 20;
            maxMp = mp;
        } else {
            Image spriteImage = GameCanvas.loadImage("/fightman/" + GameCanvas.characterDescriptions[type]);
            this.sprite = new Sprite(spriteImage, this.frameWidth, this.frameHeight);
            // Only these types get effectTimers, which drawAt reads for growthType 3 and above.
            this.effectTimers = new int[1];
        }
    }

    /**
     * Rows follow state: 0 is row 0, 3 is row 1, 1 is row 2 and 2 is row 3. With 4 columns, state
     * 2 and frameIndex 1 give frame 13. Any other state draws frame 0.
     */
    public void drawSprite(Graphics g) {
        int frame = 0;
        switch (this.state) {
            case 0:
                frame = this.frameIndex;
                break;
            case 1:
                frame = this.frameIndex + this.columns * 2;
                break;
            case 2:
                frame = this.frameIndex + this.columns * 3;
                break;
            case 3:
                frame = this.frameIndex + this.columns;
                break;
        }
        // A sheet with fewer rows than the state needs would push the index past the last frame,
        // which Sprite.setFrame rejects, so it falls back to frame 0.
        if (frame > this.rows * this.columns - 1) {
            frame = 0;
        }
        this.sprite.setFrame(frame);
        this.sprite.setPosition(this.posX + this.offsetX, this.posY + this.offsetY);
        this.sprite.paint(g);
    }

    /**
     * The loop consumes exp repeatedly, so one large gain can raise several levels. It stops at
     * level 20 and returns true if at least one level was gained.
     */
    public boolean levelUp() {
        boolean leveledUp = false;
        if (level < 20) {
            while (exp >= expToNext && level < 20) {
                leveledUp = true;
                level++;
                exp -= expToNext;
                // 升级经验公式: 100 * (level^2 + level - 1) * 60%
                expToNext = 100 * (level * level + level - 1) * 60 / 100;
                // 属性成长
                switch (growthType) {
                    case 0: // 力量+3, 智力+3
                        strength += 3;
                        intellect += 3;
                        break;
                    case 1: // 力量+1, 智力+4
                        strength += 1;
                        intellect += 4;
                        break;
                    case 2: // 力量+4, 智力+1
                        strength += 4;
                        intellect += 1;
                        break;
                }
                // Each level gained refills HP and MP to the new maxima.
                hp = bonusHp + strength * 30;
                maxHp = hp;
                mp = bonusMp + intellect * 20;
                maxMp = mp;
                // Slot 4's item column 4 scales damage. A value of 10 with strength 21 gives 5040
                // / 100 = 50. Intellect 21 gives gaugeRate 5.
                damage = GameCanvas.getItemStat(equipment[4] - 1, 4) * strength * 24 / 100;
                gaugeRate = intellect * 24 / 100;
            }
        }
        return leveledUp;
    }

    public String[] getSkillNames() { // 获取技能名称列表
        int count = 0;
        // Counting stops at the first empty entry, so only leading skills are listed.
        for (int i = 0; i < skillIds.length && skillIds[i] > 0; i++) {
            count++;
        }
        if (count == 0) {
            // With no skills, a single placeholder name is returned instead of an empty array.
            return new String[]{"无技能"};
        } else {
            String[] names = new String[count];
            for (int i = 0; i < count; i++) {
                names[i] = GameCanvas.skillNames[skillIds[i] - 1];
            }
            return names;
        }
    }

    /**
     * itemId is zero-based. The item already in its slot is removed first, so bonuses from the
     * same slot never stack.
     */
    public void equip(int itemId) {
        int slot = GameCanvas.getItemStat(itemId, 1);
        unequip(slot);
        bonusHp += GameCanvas.getItemStat(itemId, 2);
        bonusMp += GameCanvas.getItemStat(itemId, 3);
        defence += GameCanvas.getItemStat(itemId, 5);
        intellect += GameCanvas.getItemStat(itemId, 7);
        magicDefence += GameCanvas.getItemStat(itemId, 8);
        skillPower += GameCanvas.getItemStat(itemId, 9);
        // The id is stored before damage is recomputed, so a new slot-4 item affects damage
        // immediately.
        equipment[slot] = itemId + 1;
        maxHp = bonusHp + strength * 30;
        maxMp = bonusMp + intellect * 20;
        damage = GameCanvas.getItemStat(equipment[4] - 1, 4) * strength * 24 / 100;
        gaugeRate = intellect * 24 / 100;
        // Current HP and MP are only clamped down when a maximum falls; a rise does not heal.
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    public void unequip(int slot) {
        // An empty slot is a no-op.
        if (equipment[slot] != 0) {
            bonusHp = bonusHp - GameCanvas.getItemStat(equipment[slot] - 1, 2);
            bonusMp = bonusMp - GameCanvas.getItemStat(equipment[slot] - 1, 3);
            defence = defence - GameCanvas.getItemStat(equipment[slot] - 1, 5);
            intellect = intellect - GameCanvas.getItemStat(equipment[slot] - 1, 7);
            magicDefence = magicDefence - GameCanvas.getItemStat(equipment[slot] - 1, 8);
            skillPower = skillPower - GameCanvas.getItemStat(equipment[slot] - 1, 9);
            maxHp = bonusHp + strength * 30;
            maxMp = bonusMp + intellect * 20;
            damage = GameCanvas.getItemStat(equipment[4] - 1, 4) * strength * 24 / 100;
            gaugeRate = intellect * 24 / 100;
            if (hp > maxHp) {
                hp = maxHp;
            }
            if (mp > maxMp) {
                mp = maxMp;
            }
            // The slot is cleared only after the stats have been recomputed.
            equipment[slot] = 0;
        }
    }

    /**
     * The skill is stored as id plus one in the first empty entry. When all four entries are used,
     * the call does nothing. Duplicates are not checked.
     */
    public void addSkill(int skillId) {
        for (int i = 0; i < skillIds.length; i++) {
            if (skillIds[i] == 0) {
                skillIds[i] = skillId + 1;
                break;
            }
        }
    }

    public void loadFrames() { // 加载帧图片
        frames = new Image[5];
        for (int i = 0; i < 5; i++) {
            // Images are numbered growthType * 5 + i, so growthType 2 loads 10.png through 14.png.
            // drawAt picks among them with drawFrame.
            frames[i] = GameCanvas.loadImage("/fightman/" + (growthType * 5 + i) + ".png");
        }
    }

    public void release() { // 释放
        // A dead fighter comes back with 1 HP and frame 0.
        if (dead) {
            drawFrame = 0;
            dead = false;
            hp = 1;
        }
        defending = false;
        // Frames are dropped, so loadFrames must run again before drawAt draws a fighter with
        // growthType below 3.
        frames = null;
        System.gc();
    }

    public void drawAt(Graphics g, int x, int y) {
        if (growthType < 3) {
            // x and y act as the bottom-centre anchor.
            g.drawImage(frames[drawFrame], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            // Converts the bottom-centre point to the sprite's top-left; with frameWidth 40 that
            // is x - 20, y - frameHeight.
            sprite.setPosition(x - (frameWidth >> 1), y - frameHeight);
            sprite.paint(g);
            // While the first timer is positive, the indicator image is drawn just below the feet.
            if (effectTimers[0] > 0) {
                g.drawImage(GameCanvas.speedImages[0], x - (frameWidth >> 1), y, 0);
            }
        }
    }

    public void move() { // 移动
        // State 0 moves down, 1 left, 2 up and 3 right, matching the rows drawSprite uses; other
        // states stay still.
        switch (this.state) {
            case 0:
                posY += moveSpeed;
                break;
            case 1:
                posX -= moveSpeed;
                break;
            case 2:
                posY -= moveSpeed;
                break;
            case 3:
                posX += moveSpeed;
                break;
        }
    }

    public void setState(int state) { // 设置状态
        this.state = state;
    }

    public void nextFrame() {
        frameIndex++;
        // With 4 columns, frameIndex runs 0, 1, 2, 3, then wraps to 0.
        if (frameIndex > columns - 1) {
            frameIndex = 0;
        }
    }
}
