import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口类
 */
public class Mid extends MIDlet
{

    /**
     * 准备销毁应用
     *
     * @param arg0 是否强制销毁
     */
    protected void destroyApp(boolean arg0)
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
        Display.getDisplay(this).setCurrent(new GameCanvas(this));
    }
}
