/*
 * Draws and drives a menu box on a 240x320 screen in one of the styles 0 to 7 held in mode, which
 * each constructor sets along with the images it loads. Each paint call advances the opening
 * animation by one step and then draws the box, highlight and text for the current state.
 * handleKey moves cursor, or in the scrolling lists visibleRow and scrollTop, and then keeps
 * cursor as the absolute index. Item names, counts and prices are read from static tables and
 * methods of GameCanvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 通用的选择菜单组件
 * 用于菜单、商店等需要用户选择的界面
 */
public class SelectMenu
{
    // 图形相关
    public Image[] images;             // 选择菜单所需的图片资源
    /**
     * Picks the branch in both paint and handleKey: 0 two sliding panels, 1 and 2 plain opening
     * boxes, 3 a scrolling text list, 4 the battle grid, 5 an item list, 6 and 7 an item list with
     * a price column.
     */
    public int mode;                   // 选择菜单的模式
    /**
     * Number of middle tiles in the box; each list entry spans two tiles, so itemCount >> 1
     * entries are visible at once.
     */
    public int itemCount;              // 菜单项数量
    /**
     * In the scrolling styles it is set to scrollTop + visibleRow after every up or down key.
     */
    public int cursor;                 // 当前光标的位置

    // 动画相关
    public int animStep;               // 动画的步骤
    /**
     * paint sets it once the opening has finished; style 0 is the only branch that checks it
     * before animating.
     */
    public boolean animationDone;      // 动画是否结束

    // 菜单类型相关
    public int[][] cursorPositions;    // 选择框的位置数组
    /**
     * Wrap limit used by styles 1 and 2 in handleKey; the other constructors set it to the length
     * of their names, IDs or positions.
     */
    public int itemTotal;              // 所有菜单项的总数

    // 菜单项数据
    public int[] itemIds;              // 菜单中选项对应的物品ID数组
    /**
     * Only the names constructor fills it; style 3 reads it both for drawing and for scrolling.
     */
    public String[] labels;            // 菜单中的文本

    // 显示相关
    public boolean centered;           // 菜单是否居中
    /**
     * Ranges from 0 to (itemCount >> 1) - 1, each row being 36 pixels high.
     */
    public int visibleRow;             // 选择框在可视区中的行
    public int scrollTop;              // 可视区中第一个ID的位置

    /**
     * 构造器方法，用于左右两栏的菜单
     *
     * @param positions 选择框的位置数组
     * @param images 选择菜单所需的图片资源
     */
    public SelectMenu(int[][] positions, Image[] images)
    {
        // paint style 0 uses images 0 and 1 as the two panels and image 2 as the highlight, and
        // treats the first three positions as belonging to images[0].
        this.cursorPositions = positions;
        this.images = images;
        mode = 0; // 左右两栏菜单
    }

    /**
     * 构造器方法
     *
     * @param itemCount 菜单项数量
     * @param itemTotal  所有菜单项的总数
     */
    public SelectMenu(int itemCount, int itemTotal)
    {
        // Style 1 draws only the box and no highlight, though handleKey still wraps cursor over
        // itemTotal.
        this.itemCount = itemCount;
        this.itemTotal = itemTotal;

        images = new Image[3];                             // 加载下面三张图片
        images[0] = GameCanvas.loadImage("/ui/up.png");     // 箱体上半部分
        images[1] = GameCanvas.loadImage("/ui/zhong.png");  // 箱体可拉伸中间部分
        images[2] = GameCanvas.loadImage("/ui/down.png");   // 箱体下半部分

        mode = 1; // 菜单样式1
    }

    /**
     * 构造器方法
     *
     * @param itemCount 菜单项数量
     * @param itemTotal  所有菜单项的总数
     * @param centered       菜单是否居中
     */
    public SelectMenu(int itemCount, int itemTotal, boolean centered)
    {
        // Style 2 is style 1 with 18-pixel rows and larger images, shifted down by an offset when
        // not centered.
        this.itemCount = itemCount;
        this.itemTotal = itemTotal;

        images = new Image[3];                                // 加载下面三张图片
        images[0] = GameCanvas.loadImage("/ui/bigup.png");     // 箱体上半部分
        images[1] = GameCanvas.loadImage("/ui/bigzhong.png");  // 箱体可拉伸中间部分
        images[2] = GameCanvas.loadImage("/ui/bigdown.png");   // 箱体下半部分

        this.centered = centered;
        mode = 2; // 菜单样式2
    }

    /**
     * 构造器方法（包含光标选择的菜单方法）
     *
     * @param itemCount 菜单项数量
     * @param names        菜单中的文本
     * @param centered     菜单是否居中
     */
    public SelectMenu(int itemCount, String[] names, boolean centered)
    {
        // The number of visible rows comes from itemCount, while itemTotal is fixed to the number
        // of labels.
        this.itemCount = itemCount;
        this.itemTotal = names.length;
        this.labels = names;

        images = new Image[4];                                 // 加载下面四张图片
        images[0] = GameCanvas.loadImage("/ui/bigup.png");     // 箱体上半部分
        images[1] = GameCanvas.loadImage("/ui/bigzhong.png");  // 箱体可拉伸中间部分
        images[2] = GameCanvas.loadImage("/ui/bigdown.png");   // 箱体下半部分
        images[3] = GameCanvas.loadImage("/ui/select.png");    // 选择格

        this.centered = centered;
        mode = 3; // 菜单样式3
    }

    /**
     * 构造器方法
     *
     * @param itemCount 菜单项数量
     * @param itemIds   菜单中选项对应的物品ID数组
     * @param centered  菜单是否居中
     * @param mode      菜单样式，为 5 时不加载表头图片
     */
    public SelectMenu(int itemCount, int[] itemIds, boolean centered, int mode)
    {
        // Any mode other than 5 also loads the header image at index 4, which styles 6 and 7 draw;
        // the given mode is stored as is.
        this.itemCount = itemCount;
        this.itemTotal = itemIds.length;
        this.itemIds = itemIds;

        if (mode == 5) // 不带表头
        {
            images = new Image[4];                                 // 加载下面4张图片
            images[0] = GameCanvas.loadImage("/ui/bigup.png");     // 箱体上半部分
            images[1] = GameCanvas.loadImage("/ui/bigzhong.png");  // 箱体可拉伸中间部分
            images[2] = GameCanvas.loadImage("/ui/bigdown.png");   // 箱体下半部分
            images[3] = GameCanvas.loadImage("/ui/select.png");    // 选择格
        } else
        {
            images = new Image[5];                                 // 加载下面5张图片
            images[0] = GameCanvas.loadImage("/ui/bigup.png");     // 箱体上半部分
            images[1] = GameCanvas.loadImage("/ui/bigzhong.png");  // 箱体可拉伸中间部分
            images[2] = GameCanvas.loadImage("/ui/bigdown.png");   // 箱体下半部分
            images[3] = GameCanvas.loadImage("/ui/select.png");    // 选择格
            images[4] = GameCanvas.loadImage("/ui/name.png");      // 表头
        }

        this.centered = centered;
        this.mode = mode;
    }

    /**
     * 构造器方法，用于战场菜单
     */
    public SelectMenu()
    {
        // Six cells in two columns of three, listed row by row, so even indexes sit in the left
        // column; paint adds them to the panel's top-left corner.
        images = new Image[2];
        images[0] = GameCanvas.loadImage("/ui/fightlist.png");
        images[1] = GameCanvas.loadImage("/ui/fightmenu.png");

        animationDone = true; // 动画一开始显示就是结束的
        cursorPositions = new int[][]{{8, 10}, {62, 10}, {8, 31}, {62, 31}, {8, 52}, {62, 52}};
        itemTotal = cursorPositions.length;
        mode = 4; // 菜单样式4
    }

    /**
     * 绘制菜单界面
     *
     * @param g
     */
    public void paint(Graphics g)
    {
        // Each call moves the animation one step before drawing, so the opening speed follows how
        // often paint runs; every branch that sets a clip resets it to the full 240x320 screen
        // before leaving.
        switch (mode)
        {
            case 0: // 两个箱子从两边移动到中间的模式
                if (!animationDone)
                {
                    // Here animStep is a pixel offset rising by 8 to 176 over 22 calls; the next
                    // call marks the animation done.
                    if (animStep < 176)
                    {
                        animStep += 8;
                    } else
                    {
                        animationDone = true;
                    }
                }

                // images[0] starts at x = 176 and images[1] at x = -176, and both reach x = 0 when
                // animStep is 176.
                g.drawImage(images[0], (176 - animStep), 0, 0); // 左箱
                g.drawImage(images[1], (-176 + animStep), 0, 0); // 右箱

                // The highlight takes the same offset as the panel its cell belongs to, so it
                // slides in with that panel.
                if (cursor < 3)
                {
                    g.drawImage(images[2], cursorPositions[cursor][0] + 176 - animStep, cursorPositions[cursor][1], 0); // 左边箱的红色选框
                } else
                {
                    g.drawImage(images[2], cursorPositions[cursor][0] - 176 + animStep, cursorPositions[cursor][1], 0); // 右边箱中的红色选框
                }

                break;

            case 1: // 箱子从中间向两边拉伸的模式
                // Here animStep counts tile rows opened on each side of the centre, up to
                // itemCount >> 1; with itemCount 6 the box is fully open after three calls.
                if (animStep < itemCount >> 1)
                {
                    animStep++;
                } else
                {
                    animationDone = true;
                }

                // At step s the top cap sits at 151 - 17s, the bottom cap at 160 + 17s, and the
                // clip shows the 34s-pixel band between them; for s = 3 that band runs from y 109
                // to 211.
                g.drawImage(images[0], 60, 151 - (animStep * 17), 0);                                                    // 上半部分
                g.drawImage(images[2], 60, 160 + (animStep * 17), 0);                                                    // 下半部分
                g.setClip(66, 160 - (animStep * 17), 108, animStep * 34);                                                // 剪切屏幕
                // All middle tiles are drawn on every call, starting at 160 - itemCount * 17 / 2;
                // the clip hides those not yet uncovered.
                for (int i = 0; i < itemCount; i++)
                {
                    g.drawImage(images[1], 66, 160 - (itemCount * 17 >> 1) + i * 17, 0); // 中间可拉伸部分
                }
                g.setClip(0, 0, 240, 320);                                                                             // 释放裁剪区域

                break;

            case 2: // 箱子从中间向两边拉伸的大箱模式
                int biasY = 0;
                if (!centered)                      // 对不居中的界面进行偏移
                {
                    // When not centered the whole box is moved by biasY; for itemCount 6 that is
                    // 160 - 54 - 8 = 98 pixels down.
                    biasY = 160 - (itemCount * 18 >> 1) - 8;
                }
                if (animStep < itemCount >> 1)     // 对半分
                {
                    animStep++;
                } else                              // 动画结束
                {
                    animationDone = true;
                }

                // Same opening as style 1 but with 18-pixel rows and a 196-pixel band: top cap at
                // 148 - 18s, bottom cap at 160 + 18s.
                g.drawImage(images[0], 16, 148 - (animStep * 18) + biasY, 0);                                                     // 上半部分
                g.drawImage(images[2], 16, 160 + (animStep * 18) + biasY, 0);                                                     // 下半部分
                g.setClip(22, 160 - (animStep * 18) + biasY, 196, animStep * 36);                                                 // 剪切屏幕

                for (int i = 0; i < itemCount; i++)
                {
                    g.drawImage(images[1], 22, 160 - (itemCount * 18 >> 1) + i * 18 + biasY, 0); // 中间可拉伸部分
                }
                g.setClip(0, 0, 240, 320);                                                                                // 释放裁剪区域

                break;

            case 3:
                biasY = 0;
                if (!centered)                      // 对不居中的界面进行偏移
                {
                    // This style subtracts 13 instead of 8, so for itemCount 6 biasY is 93.
                    biasY = 160 - (itemCount * 18 >> 1) - 13;
                }
                if (animStep < itemCount >> 1)     // 对半分
                {
                    animStep++;
                } else                              // 动画结束
                {
                    animationDone = true;
                }

                g.drawImage(images[0], 16, 148 - (animStep * 18) + biasY, 0);                                         // 上半部分
                g.drawImage(images[2], 16, 160 + (animStep * 18) + biasY, 0);                                         // 下半部分
                g.setClip(22, 160 - (animStep * 18) + biasY, 196, animStep * 36);                                     // 剪切屏幕
                for (int i = 0; i < itemCount; i++)
                {
                    g.drawImage(images[1], 22, 160 - (itemCount * 18 >> 1) + i * 18 + biasY, 0); // 中间可拉伸部分
                }

                // The highlight is drawn before the clip is reset, so only the part of it inside
                // the opened band shows.
                g.drawImage(images[3], 24, 160 - (itemCount * 18 >> 1) + visibleRow * 36 + 6 + biasY, 0);             // 选择格
                // Only the page from scrollTop is drawn, at most itemCount >> 1 entries and never
                // past the last label, entry i sitting (i - scrollTop) * 36 pixels below the first
                // row; itemCount 6 and scrollTop 2 draw labels 2 to 4 in rows 0 to 2.
                for (int i = scrollTop; i < scrollTop + (itemCount >> 1) && i < labels.length; i++)                  // 绘制菜单文本
                {
                    GameCanvas.drawOutlinedText(g, labels[i], 39, 160 - (itemCount * 18 >> 1) + 9 + i * 36 - scrollTop * 36 + biasY, 0xffff00, 0, 0);
                }
                g.setClip(0, 0, 240, 320);                                                                            // 释放裁剪区域

                break;

            case 4: // 实现战场菜单
                g.drawImage(images[0], (240 - images[0].getWidth() >> 1), (320 - images[0].getHeight()), 0); // 菜单底板
                g.setClip((240 - images[0].getWidth() >> 1) + cursorPositions[cursor][0], (320 - images[0].getHeight()) + cursorPositions[cursor][1], 54, 21);
                g.drawImage(images[1], (240 - images[0].getWidth() >> 1) + cursorPositions[0][0], (320 - images[0].getHeight()) + cursorPositions[0][1], 0); // 菜单按钮
                g.setClip(0, 0, 240, 320);

                break;

            case 5:
                biasY = 0;
                if (!centered)                      // 对不居中的界面进行偏移
                {
                    // 9 * itemCount + 13 never equals 160 for a whole itemCount, so biasY is
                    // non-zero exactly when the menu is not centered, which the placeholder choice
                    // below depends on.
                    biasY = 160 - (itemCount * 18 >> 1) - 13;
                }
                if (animStep < itemCount >> 1)     // 对半分
                {
                    animStep++;
                } else                              // 动画结束
                {
                    animationDone = true;
                }

                g.drawImage(images[0], 16, 148 - (animStep * 18) + biasY, 0);                                          // 上半部分
                g.drawImage(images[2], 16, 160 + (animStep * 18) + biasY, 0);                                          // 下半部分
                g.setClip(22, 160 - (animStep * 18) + biasY, 196, animStep * 36);                                      // 剪切屏幕

                for (int i = 0; i < itemCount; i++)
                {
                    g.drawImage(images[1], 22, 160 - (itemCount * 18 >> 1) + i * 18 + biasY, 0); // 中间可拉伸部分
                }

                g.drawImage(images[3], 24, 160 - (itemCount * 18 >> 1) + visibleRow * 36 + 6 + biasY, 0);              // 选择格
                for (int i = scrollTop; i < scrollTop + (itemCount >> 1) && i < itemIds.length; i++)                 // 绘制菜单文本
                {
                    // An ID of -1 marks an empty slot and prints a placeholder instead of reading
                    // the item tables; the uncentered layout gets the no-suitable-equipment text,
                    // the centered one the no-items text.
                    if (itemIds[i] == -1)
                    {
                        if (biasY != 0)
                        {
                            GameCanvas.drawOutlinedText(g, "无合适装备", 39, 160 - (itemCount * 18 >> 1) + 9 + i * 36 - scrollTop * 36 + biasY, 0xffff00, 0, 0);
                        } else
                        {
                            GameCanvas.drawOutlinedText(g, "无任何物品", 39, 160 - (itemCount * 18 >> 1) + 9 + i * 36 - scrollTop * 36 + biasY, 0xffff00, 0, 0);
                        }
                    } else
                    {
                        // Any other ID indexes GameCanvas.itemNames and itemCounts, shown as the
                        // name, an x, then the count.
                        GameCanvas.drawOutlinedText(g, "" + GameCanvas.itemNames[itemIds[i]] + "x" + GameCanvas.itemCounts[itemIds[i]], 39, 160 - (itemCount * 18 >> 1) + 9 + i * 36 - scrollTop * 36 + biasY, 0xffff00, 0, 0);
                    }
                }
                g.setClip(0, 0, 240, 320);                                                                                 // 释放裁剪区域

                break;

            case 6: // 带价格列的物品列表（原价）
            case 7: // 带价格列的物品列表（价格减半）
                // Styles 6 and 7 use no biasY and always keep the centered layout.
                if (animStep < itemCount >> 1)
                {
                    animStep++;
                } else
                {
                    animationDone = true;
                }

                g.drawImage(images[0], 16, 148 - (animStep * 18), 0);                                  // 上半部分
                g.drawImage(images[2], 16, 160 + (animStep * 18), 0);                                  // 下半部分
                g.setClip(22, 160 - (animStep * 18), 196, animStep * 36);                             // 剪切屏幕
                for (int i = 0; i < itemCount; i++)
                {
                    g.drawImage(images[1], 22, 160 - (itemCount * 18 >> 1) + i * 18, 0); // 中间可拉伸部分
                }

                g.drawImage(images[3], 24, 160 - (itemCount * 18 >> 1) + visibleRow * 36 + 6, 0);     // 选择格
                // An empty list is marked by -1 in the first ID and shows a single line instead of
                // rows.
                if (itemIds[0] == -1)
                {
                    GameCanvas.drawOutlinedText(g, "没有任何可卖物品", 39, 160 - (itemCount * 18 >> 1) + 9, 0xffff00, 0, 0);
                } else
                {
                    for (int i = scrollTop; i < scrollTop + (itemCount >> 1) && i < itemIds.length; i++)
                    {
                        GameCanvas.drawOutlinedText(g, GameCanvas.itemNames[itemIds[i]], 39, 160 - (itemCount * 18 >> 1) + 9 + i * 36 - scrollTop * 36, 0xffff00, 0, 0);                    // 物品的名称
                        // The price and the count are right-aligned by subtracting their text
                        // width from 147 and from 189; stat 0 is the value shown under the price
                        // header.
                        if (mode == 6) // mode == 6：显示原价
                        {
                            GameCanvas.drawOutlinedText(g, "" + GameCanvas.getItemStat(itemIds[i], 0), 147 - GameCanvas.FONT.stringWidth("" + GameCanvas.getItemStat(itemIds[i], 0)), 160 - (itemCount * 18 >> 1) + 9 + i * 36 - scrollTop * 36, 0xffff00, 0, 0);                                        // 价格
                        } else                             // mode == 7 : 显示半价
                        {
                            // Halving uses a shift, so odd prices round down: 75 shows as 37.
                            GameCanvas.drawOutlinedText(g, "" + (GameCanvas.getItemStat(itemIds[i], 0) >> 1), 147 - GameCanvas.FONT.stringWidth("" + (GameCanvas.getItemStat(itemIds[i], 0) >> 1)), 160 - (itemCount * 18 >> 1) + 9 + i * 36 - scrollTop * 36, 0xffff00, 0, 0);   // 半价
                        }
                        GameCanvas.drawOutlinedText(g, "" + GameCanvas.itemCounts[itemIds[i]], 189 - GameCanvas.FONT.stringWidth("" + GameCanvas.itemCounts[itemIds[i]]), 160 - (itemCount * 18 >> 1) + 9 + i * 36 - scrollTop * 36, 0xffff00, 0, 0);        // 持有数量
                    }
                }
                g.setClip(0, 0, 240, 320);                                                                     // 释放裁剪区域
                // The header and its titles are drawn after the clip is reset, so they show at
                // full size from the first call.
                g.drawImage(images[4], 22, 30, 0);                                                                  // 表头
                GameCanvas.drawOutlinedText(g, "物品名", 39, 31, 0xffff00, 0, 0);                             // 物品名
                GameCanvas.drawOutlinedText(g, "价格", 119, 31, 0xffff00, 0, 0);                               // 价格
                GameCanvas.drawOutlinedText(g, "持有", 169, 31, 0xffff00, 0, 0);                               // 个数

                break;
        }
    }

    /**
     * 菜单组件的输入处理方法
     *
     * @param keyCode 按下的按键值
     */
    public void handleKey(int keyCode)
    {
        // Only up (-1 or KEY_NUM2) and down (-2 or KEY_NUM8) are handled, plus left (-3 or
        // KEY_NUM4) and right (-4 or KEY_NUM6) in style 4; any other key changes nothing.
        switch (mode)
        {
            case 0: // 左右两栏菜单
                // cursor walks the position list in order and wraps at both ends.
                switch (keyCode)
                {
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (cursor > 0)
                        {
                            cursor--;
                        } else
                        {
                            cursor = cursorPositions.length - 1;
                        }
                        break;

                    case -2:
                    case Canvas.KEY_NUM8:
                        if (cursor < cursorPositions.length - 1)
                        {
                            cursor++;
                        } else
                        {
                            cursor = 0;
                        }
                        break;
                }
                break;

            case 1: // 菜单样式1
            case 2: // 菜单样式2
                switch (keyCode)
                {
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (cursor > 0)
                        {
                            cursor--;
                        } else
                        {
                            cursor = itemTotal - 1;
                        }
                        break;

                    case -2:
                    case Canvas.KEY_NUM8:
                        if (cursor < itemTotal - 1)
                        {
                            cursor++;
                        } else
                        {
                            cursor = 0;
                        }
                        break;
                }
                break;

            case 3: // 菜单样式3
                switch (keyCode)
                {
                    case -1:
                    case Canvas.KEY_NUM2:
                        // Moving up: the highlight climbs within the page, then the page scrolls,
                        // and at the very top both wrap to the end of the list. With 5 labels and
                        // itemCount 6 (three rows), up from scrollTop 0, row 0 jumps to scrollTop
                        // 2, row 2, which is cursor 4.
                        if (visibleRow != 0) // 选择框不在第一个的情况
                        {
                            visibleRow--;
                        } else
                        {
                            if (scrollTop != 0) // 可视区未在列表顶部的情况
                            {
                                scrollTop--;
                            } else
                            {
                                // When the list is shorter than a page there is nothing to scroll,
                                // so the highlight goes straight to the last label.
                                if (labels.length - (itemCount >> 1) >= 0)
                                {
                                    scrollTop = labels.length - (itemCount >> 1);
                                    visibleRow = (itemCount >> 1) - 1;
                                } else
                                {
                                    scrollTop = 0;
                                    visibleRow = labels.length - 1;
                                }
                            }
                        }
                        cursor = scrollTop + visibleRow;
                        break;

                    case -2: // 实现菜单滑动【核心算法】
                    case Canvas.KEY_NUM8:
                        // Moving down mirrors moving up: the highlight drops to the last visible
                        // row, then the page scrolls until the last label is shown, and one more
                        // press returns to scrollTop 0, row 0. With 5 labels and three rows the
                        // cursor runs 0, 1, 2, 3, 4 and back to 0.
                        if (labels.length - (itemCount >> 1) >= 0) // 总数大于可视区
                        {
                            if (visibleRow != (itemCount >> 1) - 1) // 选择框不在最后一个的情况
                            {
                                visibleRow++;
                            } else
                            {
                                if (scrollTop != labels.length - (itemCount >> 1)) // 末尾ID未出现在可视区的情况
                                {
                                    scrollTop++;
                                } else
                                {
                                    scrollTop = 0;
                                    visibleRow = 0;
                                }
                            }
                        } else // 总数小于可视区的情况
                        {
                            // A list shorter than the page only moves the highlight, wrapping
                            // after the last label.
                            if (visibleRow != labels.length - 1)
                            {
                                visibleRow++;
                            } else
                            {
                                visibleRow = 0;
                            }
                        }
                        cursor = scrollTop + visibleRow;
                        break;
                }
                break;

            case 4: // 实现战场界面的菜单
                switch (keyCode)
                {
                    case -1:
                    case Canvas.KEY_NUM2:
                        // Stepping by 2 keeps the column, since cells are stored row by row in
                        // pairs; wrapping adds or removes 6, so up from cell 1 lands on cell 5.
                        cursor -= 2;                                  // 实现上下移动
                        if (cursor < 0)                               // 到达边界
                        {
                            cursor = 6 + cursor;                      // 循环移动
                        }
                        break;

                    case -2:
                    case Canvas.KEY_NUM8:
                        cursor += 2;                                  // 实现上下移动
                        if (cursor > 5)                               // 到达边界
                        {
                            cursor = cursor - 6;                      // 循环移动
                        }
                        break;

                    case -3:
                    case Canvas.KEY_NUM4:
                        // Left and right step through all six cells in storage order and wrap, so
                        // left from 0 goes to 5 and right from 5 goes to 0.
                        cursor--;                                     // 实现左右移动
                        if (cursor < 0)
                        {
                            cursor = 5;
                        }
                        break;

                    case -4:
                    case Canvas.KEY_NUM6:
                        cursor++;                                    // 实现左右移动
                        if (cursor > 5)
                        {
                            cursor = 0;
                        }
                        break;
                }
                break;

            case 5: // 实现选取装备栏的菜单1
            case 6:
            case 7:
                // Same scrolling as style 3, but bounded by the length of itemIds instead of
                // labels, so a list holding only the -1 marker keeps the highlight on row 0.
                switch (keyCode)
                {
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (visibleRow != 0) // 选择框不在第一个的情况
                        {
                            visibleRow--;
                        } else
                        {
                            if (scrollTop != 0) // 可视区未在列表顶部的情况
                            {
                                scrollTop--;
                            } else
                            {
                                if (itemIds.length - (itemCount >> 1) >= 0)
                                {
                                    scrollTop = itemIds.length - (itemCount >> 1);
                                    visibleRow = (itemCount >> 1) - 1;
                                } else
                                {
                                    visibleRow = itemIds.length - 1;
                                    scrollTop = 0;
                                }
                            }
                        }
                        cursor = scrollTop + visibleRow;
                        break;

                    case -2: // 实现菜单滑动【核心算法】
                    case Canvas.KEY_NUM8:
                        if (itemIds.length - (itemCount >> 1) >= 0) // 总数大于可视区
                        {
                            if (visibleRow != (itemCount >> 1) - 1) // 选择框不在最后一个的情况
                            {
                                visibleRow++;
                            } else
                            {
                                if (scrollTop != itemIds.length - (itemCount >> 1)) // 末尾ID未出现在可视区的情况
                                {
                                    scrollTop++;
                                } else
                                {
                                    scrollTop = 0;
                                    visibleRow = 0;
                                }
                            }
                        } else // 总数小于可视区的情况
                        {
                            if (visibleRow != itemIds.length - 1)
                            {
                                visibleRow++;
                            } else
                            {
                                visibleRow = 0;
                            }
                        }
                        cursor = scrollTop + visibleRow;
                        break;
                }
                break;
        }
    }
}
