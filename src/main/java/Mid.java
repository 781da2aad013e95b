/*
 * Entry point of the MIDlet: each start or resume puts one GameCanvas on the display, built on the
 * first start only, so game state survives a pause; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口类
 */
public class Mid extends MIDlet
{
    // 游戏画布，暂停后继续时沿用
    private GameCanvas canvas;

    /**
     * 准备销毁应用
     *
     * @param unconditional 是否强制销毁
     */
    protected void destroyApp(boolean unconditional)
    {

    }

    /**
     * 程序被暂停
     */
    protected void pauseApp()
    {

    }

    /**
     * 启动程序
     */
    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
}
