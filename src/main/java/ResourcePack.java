/*
 * Loads a .pak pack from the classpath and serves its entries by name as images, strings or raw
 * bytes. readFrom reads three 4-byte header fields, the index block and the data block in that
 * order, and parseIndex turns the index into parallel arrays of names, lengths and offsets into
 * data. Lookups go through indexOf and need a parsed index first, since those arrays are only
 * created there; decompressEntry checks an entry's magic and LZSS-decodes it when the magic says
 * so.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 资源包文件处理(.pak)
 */
public class ResourcePack
{
    // 魔术头 header 的识别符
    public static final byte[] plainMagic = {10, 11, 12, 33};

    /**
     * Shares its first three bytes with plainMagic; only the fourth byte tells an LZSS entry from
     * a plain one.
     */
    public static final byte[] lzssMagic = {10, 11, 12, 46};

    // 资源包文件的三个头部字段
    private int totalSize;

    private int indexSize;

    /**
     * parseIndex sizes its three arrays with this count, so the index must not hold more records
     * than it states.
     */
    private int entryCount;

    // 存放 Entry 标识符
    private byte[][] entryNames;

    // 每个entry占用的大小
    private short[] entryLengths;

    // 每个 entry 在数据中的偏移
    public int[] entryOffsets;

    // entrys 占用的字节数组
    public byte[] data;

    /**
     * 标识资源包文件加载状态的变量
     */
    public boolean loaded;

    public ResourcePack()
    {
    }

    /**
     * 从资源文件加载的构造方法
     *
     * @param filename pak 文件的路径名
     */
    public ResourcePack(String filename)
    {
        // A missing resource gives a null stream: readFrom then does nothing and the close call
        // throws a NullPointerException that the catch swallows, so loaded stays false.
        try
        {
            InputStream is = "o".getClass().getResourceAsStream(filename);
            readFrom(is);
            is.close();
        } catch (Exception e)
        {
        }
    }

    /**
     * 解析输入流文件
     *
     * @param is 输入流文件
     */
    public void readFrom(InputStream is)
    {
        if (is != null)
        {
            try
            {
                byte[] header = new byte[4];

                is.read(header);
                this.totalSize = GameCanvas.bytesToInt(header);

                is.read(header);
                this.indexSize = GameCanvas.bytesToInt(header);

                is.read(header);
                this.entryCount = GameCanvas.bytesToInt(header);

                byte[] index = new byte[this.indexSize];
                is.read(index);
                parseIndex(index);

                // The data block is the whole file minus the index and the three 4-byte header
                // fields; totalSize 1000 and indexSize 88 leave 900 data bytes.
                this.data = new byte[this.totalSize - this.indexSize - 12];
                is.read(this.data);

                this.loaded = true;
            } catch (IOException e)
            {
                this.loaded = false;
            }
        }
    }

    /**
     * 得到Image实例对象
     *
     * @param name entry name
     * @return Image对象
     */
    public Image getImage(String name)
    {
        // Returns null both for an unknown name and for bytes that fail to decode, since the
        // exception is caught and image keeps its null.
        Image image = null;
        int i;
        if ((i = indexOf(name)) == -1)
        {
            return null;
        }
        try
        {
            image = Image.createImage(this.data, this.entryOffsets[i], this.entryLengths[i]);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * 获取字符串
     *
     * @param name entry name
     */
    public String getString(String name)
    {
        int i;
        if ((i = indexOf(name)) == -1)
        {
            return null;
        }
        return getStringAt(i);
    }

    /**
     * 根据索引获取字符串
     *
     * @param index entry 的索引
     */
    public String getStringAt(int index)
    {
        return GameCanvas.decodeString(this.data, this.entryOffsets[index], this.entryLengths[index]);
    }

    /**
     * 解压 entry 中的区域
     *
     * @param name 需要解压的文件的标识符
     */
    public byte[] decompressEntry(String name)
    {
        // The name must be in the pack, as the result of indexOf goes straight into the arrays.
        int i = indexOf(name);
        byte[] entry = new byte[this.entryLengths[i]];
        System.arraycopy(this.data, this.entryOffsets[i], entry, 0, entry.length);

        // format 0 means the plain magic, 1 an unrecognised header, 2 the LZSS magic; only 2
        // changes the result, so other entries come back as a copy with their magic bytes
        // included.
        int format = 0;
        ByteArrayInputStream in = new ByteArrayInputStream(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            byte[] magic = new byte[4];

            in.read(magic);
            // Any mismatch in the first three bytes marks the entry unrecognised; when they all
            // match, the fourth byte picks between plain and LZSS.
            for (int k = 2; k >= 0; k--)
            {
                if (magic[k] != plainMagic[k])
                {
                    format = 1;
                }
            }
            if (format == 0 && magic[3] != plainMagic[3])
            {
                if (magic[3] == lzssMagic[3])
                {
                    format = 2;
                } else
                {
                    format = 1;
                }
            }
            switch (format)
            {
                case 2:
                    lzssDecode(in, out, 0, 1);
                    entry = out.toByteArray();
            }
        } catch (Exception e)
        {
        }
        return entry;
    }

    /**
     * 进行 LZSS 算法的解压操作。
     *
     * @param inputStream 要解码的 LZSS 数据源。
     * @param outputStream 解码后的数据存储输出流。
     * @param writtenCount 已写出字节的计数，只在方法内累加。
     * @param reserved 未使用。
     * @return 解压缩后的字节数。
     */
    public final int lzssDecode(ByteArrayInputStream inputStream, ByteArrayOutputStream outputStream, int writtenCount, int reserved)
    {
        // LZSS with a 4096-byte ring window, matches of 3 to 18 bytes, and one flag byte ahead of
        // every eight tokens.
        int writeBufferSize = 4096;
        int copyMaxLength = 18;
        int copyThreshold = 2;
        int currentNode = 0;

        int flags = 0;
        int numberMatchedBytes = 0, streamPointer = 0;

        int matchPosition = 0, matchBytesRemaining = 0, byteQuantity = 0;
        int byteBuffer;

        // The window starts zero-filled, so a reference to a slot not yet written yields zero
        // bytes; writing begins 18 bytes before the end, at 4078.
        byte[] slidingWindow = new byte[writeBufferSize + copyMaxLength - 1];

        // 初始状态：写入位置从窗口末尾前 copyMaxLength 处开始
        if (currentNode == 0)
        {
            numberMatchedBytes = writeBufferSize - copyMaxLength;
            flags = 0;
        }

        while (true)
        {
            // State 2 copies a pending match one byte per pass without reading input;
            // streamPointer runs from 0 to matchBytesRemaining inclusive, so a stored value n
            // copies n + 1 bytes, each also written back into the window.
            if (currentNode == 2 && streamPointer <= matchBytesRemaining)
            {
                // Addition binds tighter than &, so this reads slot (matchPosition +
                // streamPointer) mod 4096, wrapping round the ring.
                byteBuffer = slidingWindow[matchPosition + streamPointer & writeBufferSize - 1];
                slidingWindow[numberMatchedBytes++] = (byte) byteBuffer;
                outputStream.write((byte) byteBuffer);

                writtenCount++;
                numberMatchedBytes &= writeBufferSize - 1;
                streamPointer++;
                byteQuantity++;

                continue;
            }

            // ORing 0xff00 into a fresh flag byte keeps bit 8 set for the next seven shifts, so
            // after eight tokens bit 8 is clear and a new flag byte is read; flags starts at 0, so
            // the first pass reads one.
            flags >>>= 1;
            boolean isFlagging = (flags & 0x100) == 0;
            if (isFlagging)
            {
                if ((byteBuffer = inputStream.read()) == -1)
                {
                    break;
                }
                flags = byteBuffer | 0xff00;
            }

            boolean firstFlag = (flags & 1) == 1;
            if (firstFlag)
            {
                if ((byteBuffer = inputStream.read()) == -1)
                {
                    break;
                }

                slidingWindow[numberMatchedBytes++] = (byte) byteBuffer;
                numberMatchedBytes &= writeBufferSize - 1;
                outputStream.write((byte) byteBuffer);

                writtenCount++;
                byteQuantity++;
                currentNode = 1;
            } else
            {
                byteBuffer = inputStream.read();
                int byteBuffer1 = inputStream.read();
                if (byteBuffer == -1 || byteBuffer1 == -1)
                {
                    break;
                }

                // A clear flag bit means a two-byte reference: the 12-bit window position is the
                // first byte plus the second byte's high nibble, the count its low nibble plus 2.
                // Bytes 0x34, 0x12 give position 0x134 (308) and count 4, so five bytes are
                // copied.
                matchPosition = byteBuffer | (byteBuffer1 & 0xf0) << 4;
                matchBytesRemaining = (byteBuffer1 & 0xf) + copyThreshold;
                streamPointer = 0;
                currentNode = 2;
            }
        }

        // Returns -1 rather than 0 when nothing was decoded, for example on empty input.
        if (byteQuantity == 0)
        {
            return -1;
        }
        return byteQuantity;
    }

    /**
     * 查找 entry
     *
     * @param name 标识符
     * @return 成功返回 entry 对应的索引值，失败返回 -1
     */
    public int indexOf(String name)
    {
        // Surrounding spaces are dropped and the name is encoded with the platform default
        // charset; the scan is linear and returns the first matching record.
        byte[] bytes = name.trim().getBytes();

        for (int i = 0; i < entryOffsets.length; i++)
        {
            if (matches(i, bytes))
            {
                return i;
            }
        }
        System.out.println(name + " not found");
        return -1;
    }

    /**
     * 检查 pak 文件中下标对应的 Entry 文件与获取的 String 是否一致
     */
    private boolean matches(int index, byte[] bytes)
    {

        // The first byte of the requested name is skipped, so "/bg.png" (7 bytes) matches a stored
        // name "bg.png" of 6 bytes.
        if (bytes.length - 1 != entryNames[index].length)
        {
            return false;
        }

        for (int i = 1; i < bytes.length; i++)
        {
            if (bytes[i] != entryNames[index][i - 1])
            {
                return false;
            }
        }
        return true;
    }


    /**
     * 解析 index
     */
    private void parseIndex(byte[] index)
    {
        this.entryNames = new byte[this.entryCount][];
        this.entryOffsets = new int[this.entryCount];
        this.entryLengths = new short[this.entryCount];

        int i = 0, j = 0;
        int k = 0;

        for (int m = 0; m < index.length; m++)
        {
            // A record ends at a byte 13 or at the last index byte, and holds a 4-byte length
            // followed by the name bytes; it is stored only if at least one name byte follows the
            // length.
            if ((index[m] == 13) || (m == index.length - 1))
            {
                if (m - i - 4> 0)
                {
                    // The bytes are combined high first, but the cast to short keeps only the last
                    // two; bytes 0, 0, 1, 44 give a length of 300.
                    this.entryLengths[j] = (short) (index[i] << 24 | index[(i + 1)] << 16 | index[(i + 2)] << 8 | index[(i + 3)] & 0xFF);
                    // Entries lie back to back in data, so each offset is the sum of the lengths
                    // before it; lengths 300 and 120 give offsets 0 and 300.
                    this.entryOffsets[j] = k;

                    k += this.entryLengths[j];

                    this.entryNames[j] = new byte[m - i - 4];

                    for (int n = 0; n < this.entryNames[j].length; n++)
                    {
                        this.entryNames[j][n] = index[(i + 4 + n)];
                    }
                    i = m + 1;
                    j++;
                }
            }
        }
    }
}
