/*
 * Wraps one MMAPI Player for a looping sound resource: the constructor creates, realizes and
 * prefetches it at full volume, play starts it, and release stops, frees and closes it and, on
 * success, clears the field so later play and release calls return at once.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer
{
    public Player player;

    /**
     * 构造器方法
     *
     * @param resourceName 资源文件名
     * @param type                音频的 MIME 资源类型
     */
    public MusicPlayer(String resourceName, String type)
    {
        try
        {
            if (player == null) // 播放器尚未创建
            {
                player = Manager.createPlayer(getClass().getResourceAsStream(resourceName), type);
                // 创建音乐播放器对象
            }
            // Controls are only available from a realized player, so realize has to stay before
            // the VolumeControl lookup below.
            player.realize(); // 将Player对象称为Realized状态
            player.setLoopCount(-1); // 设置无限循环播放
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(100); // 设置音量为最大
            player.prefetch();                              // 预加载请求

        } catch (IOException e)
        {
            // If creation throws, player stays null, and play and release both return without
            // doing anything.
            System.out.println("IO Exception!");
        } catch (MediaException e)
        {
            System.out.println("Media Exception!");
        }
    }

    /**
     * 播放音乐
     */
    public void play()
    {
        if (player == null) // 创建失败，没有播放器
        {
            return;
        }
        try
        {
            player.start();
        } catch (MediaException exception)
        {
        }
    }

    /**
     * 释放音乐资源
     */
    public void release()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
        } catch (MediaException e)
        {
            e.printStackTrace();
        }
    }
}
