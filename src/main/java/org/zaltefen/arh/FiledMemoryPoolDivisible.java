/*
 * Backs the pool with a temporary random-access file, cached in two 256-byte blocks aligned to
 * multiples of 256. Reads go through the get block and writes through the put block. The put block
 * reaches the file when a put moves to another block, when flash is called, or when a bulk read
 * overlaps it. When both blocks start at the same position, the put block holds the current bytes,
 * so the block reads check that case first.
 */
package org.zaltefen.arh;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FiledMemoryPoolDivisible extends FiledMemoryPool
{

    private RandomAccessFile filePool = null;

    private File tmpFile = null;

    private long positionGet = 0;

    private long positionPut = 0;

    /**
     * Block size; deg_sizebuf is its base-2 logarithm, used to round a position down to a block
     * start.
     */
    private final long sizeBuffer = 256;

    private final int deg_sizebuf = 8;

    /**
     * Set while the put block has bytes not yet written to the file.
     */
    private boolean flagPut = false;

    private byte[] bufferbyteGet = null;

    private byte[] bufferbytePut = null;

    /**
     * Creates missing parent folders and replaces any earlier file at the pool path with an empty
     * one, which grows as blocks are written.
     */
    public FiledMemoryPoolDivisible(long memoryFileSize) throws FileNotFoundException, IOException
    {
        super();
        this.sizePool = memoryFileSize;
        bufferbyteGet = new byte[(int)sizeBuffer];
        bufferbytePut = new byte[(int)sizeBuffer];
        String path = System.getProperty(PROP_POOL_PATH, "mempool.tmp");
        tmpFile = new File(path);
        File par = tmpFile.getParentFile();
        if (par != null && par.exists() != true)
        {
            par.mkdirs();
        }
        if (tmpFile.exists() == true)
        {
            tmpFile.delete();
        }
        tmpFile.createNewFile();
        filePool = new RandomAccessFile(tmpFile, "rw");
    }

    /**
     * Writes byte by byte through put, so bytes past sizePool are dropped and the put block moves
     * whenever the range crosses a block boundary.
     */
    public void write(long begin, int len, byte[] buf)
    {
        for (int i = 0; i < len; i++)
            this.put(i + begin, buf[i]);
    }

    /**
     * Reads straight from the file, so the put block is written out first if any of its bytes fall
     * in the range. flagPut stays set, so the block is written again when it moves. Returns the
     * count from RandomAccessFile.read, or -1 if the range passes sizePool or the buffer is null
     * or too short.
     */
    public int read(long begin, int len, byte[] buff)
    {
        int result = -1;
        if (len + begin <= sizePool && buff != null && buff.length >= len)
        {
            try
            {
                if ((begin >= positionPut && begin < positionPut + sizeBuffer) || (len + begin >= positionPut && len + begin < positionPut + sizeBuffer) || begin <= positionPut && len + begin >= positionPut + sizeBuffer)
                {
                    forcePut();
                }
                filePool.seek(begin);
                if (buff.length == len)
                {
                    result = filePool.read(buff);
                }
                else
                {
                    result = filePool.read(buff, 0, len);
                }
            }
            catch (IOException ex)
            {
                Logger.getLogger(FiledMemoryPoolDivisible.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return result;
    }

    public void flash()
    {
        // Both windows go back to block 0 through the init methods, so pending put bytes are
        // written back first and block 0 is loaded, not assumed.
        initIndexPut(0);
        initIndexGet(0);
    }

    /**
     * Pending put bytes are not saved because the file is deleted. A second call does nothing,
     * since filePool is then null.
     */
    public void close() throws IOException
    {
        if (filePool != null)
        {
            filePool.close();
            filePool = null;
            tmpFile.delete();
            bufferbyteGet = null;
            bufferbytePut = null;
        }
    }

    /**
     * When the get and put blocks start at the same position, the put buffer is read instead,
     * because it may hold unsaved bytes.
     */
    public byte get(long vl)
    {
        initIndexGet(vl);
        return positionGet != positionPut ? bufferbyteGet[(int) (vl - positionGet)] : bufferbytePut[(int) (vl - positionGet)];
    }

    public int readN(int position, int num, byte[] buf)
    {
        int result = num;
        if (position < sizePool && position > -1)
        {
			initIndexGet(position);
			// Fast path when the range fits in the loaded block: position 300 with num 6 loads
			// block 256 and copies from offset 44. For position 510 each byte goes through get
			// instead, which moves the window to block 512 partway through.
			if (positionGet + sizeBuffer > position + num)
			{
				if (positionGet == positionPut)
				{
					System.arraycopy(bufferbytePut, (int) (position - positionGet), buf, 0, num);
				}
				else
				{
					System.arraycopy(bufferbyteGet, (int) (position - positionGet), buf, 0, num);
				}
			}
			else
			{
				for (int i = 0; i < num; i++)
				{
					buf[i] = get(position + i);
				}
			}
		}
		else
		{
			result = 0;
		}
		return result;
	}

	/**
	 * Works like readN with num fixed at 6.
	 */
	public int read6(int position, byte[] buf)
	{
		int result = 6;
		if (position < sizePool && position > -1)
		{
			initIndexGet(position);
			if (positionGet + sizeBuffer > position + result)
			{
				if (positionGet == positionPut)
				{
					System.arraycopy(bufferbytePut, (int) (position - positionGet), buf, 0, 6);
				}
				else
				{
					System.arraycopy(bufferbyteGet, (int) (position - positionGet), buf, 0, 6);
				}

			}
			else
			{
				for (int i = 0; i < result; i++)
					buf[i] = get(position + i);
			}

		}
		else
		{
			result = 0;
		}
		return result;
	}

	/**
	 * Puts the lowest address in the least significant byte: bytes 01 02 03 04 give 0x04030201. A
	 * position out of range gives 0.
	 */
	public int readIntLittleEndian(int position)
	{
		int result;
		if (position < sizePool && position > -1)
		{
			initIndexGet(position);
			if (positionGet + sizeBuffer > position + 4)
			{
				if (positionGet == positionPut)
				{
					result = ((bufferbytePut[(int) (position + 3 - positionGet)] & 0xff) << 24) | ((bufferbytePut[(int) (position + 2 - positionGet)] & 0xff) << 16) | ((bufferbytePut[(int) (position + 1 - positionGet)] & 0xff) << 8) | (bufferbytePut[(int) (position - positionGet)] & 0xff);
				}
				else
				{
					result = ((bufferbyteGet[(int) (position + 3 - positionGet)] & 0xff) << 24) | ((bufferbyteGet[(int) (position + 2 - positionGet)] & 0xff) << 16) | ((bufferbyteGet[(int) (position + 1 - positionGet)] & 0xff) << 8) | (bufferbyteGet[(int) (position - positionGet)] & 0xff);
				}
			}
			else
			{
				result = ((get(position + 3) & 0xff) << 24) | ((get(position + 2) & 0xff) << 16) | ((get(position + 1) & 0xff) << 8) | (get(position) & 0xff);
			}
		}
		else
		{
			result = 0;
		}
		return result;
	}

	/**
	 * The high byte is shifted while result is still 0, and then the low byte is added: 0x34 at
	 * position and 0x12 after it give 0x1234.
	 */
	public short readShortLittleEndian(int position)
	{
		short result = 0;
		if (position < sizePool && position > -1)
		{
			initIndexGet(position);
			if (positionGet + sizeBuffer > position + 2)
			{

				if (positionGet == positionPut)
				{
					result = (short) (((short) (((bufferbytePut[(int) (position + 1 - positionGet)] & 0xff) + result)) << 8));
					result = (short) ((bufferbytePut[(int) (position - positionGet)] & 0xff) + result);
				}
				else
				{
					result = (short) (((short) (((bufferbyteGet[(int) (position + 1 - positionGet)] & 0xff) + result)) << 8));
					result = (short) ((bufferbyteGet[(int) (position - positionGet)] & 0xff) + result);

				}
			}
			else
			{
				result = (short) (((short) (((get(position + 1) & 0xff) + result)) << 8));
				result = (short) ((get(position) & 0xff) + result);
			}
		}
		else
		{
			result = 0;
		}
		return result;
	}

	public void put(long position, byte vl)
	{
		if (position < sizePool && position > -1)
		{
			initIndexPut(position);
			bufferbytePut[(int) (position - positionPut)] = vl;
			flagPut = true;
		}
	}

	/**
	 * Reloads only when the position leaves the current block; position 1000 rounds down to block
	 * 768, at offset 232.
	 */
	private void initIndexGet(long position)
	{
		if (positionGet > position || positionGet + sizeBuffer <= position)
		{
			positionGet = (position >>> deg_sizebuf) << deg_sizebuf;
			try
			{
				filePool.seek(positionGet);
				// A block past the end of the file reads as zeros, not as the last block's bytes.
				Arrays.fill(bufferbyteGet, (byte) 0);
				filePool.read(bufferbyteGet);
			}
			catch (IOException ex)
			{
				Logger.getLogger(FiledMemoryPoolDivisible.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Writes the put block at its position without clearing flagPut or moving the window.
	 */
	private void forcePut()
	{
		try
		{
			filePool.seek(positionPut);
			filePool.write(bufferbytePut);
		}
		catch (IOException ex)
		{
			Logger.getLogger(FiledMemoryPoolDivisible.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Before moving, saves a changed put block to its old position. If the get window holds that
	 * same block, it is reread so later reads see the new bytes.
	 */
	private void initIndexPut(long position)
	{
		if (positionPut > position || positionPut + sizeBuffer <= position)
		{
			long privPosPut = positionPut;
			positionPut = (position >>> deg_sizebuf) << deg_sizebuf;
			try
			{
				if (flagPut == true)
				{
					if (filePool.getFilePointer() != privPosPut)
					{
						filePool.seek(privPosPut);
					}
					filePool.write(bufferbytePut);
					if (privPosPut == positionGet)
					{
						if (filePool.getFilePointer() != positionGet)
						{
							filePool.seek(positionGet);
						}
						filePool.read(bufferbyteGet);
					}
					flagPut = false;
				}
				if (filePool.getFilePointer() != positionPut)
				{
					filePool.seek(positionPut);
				}
				// The new block is loaded before writing, so the bytes not overwritten keep their
				// file contents when the block is written back, or zeros past the end of the file.
				Arrays.fill(bufferbytePut, (byte) 0);
				filePool.read(bufferbytePut);
			}
			catch (IOException ex)
			{
				Logger.getLogger(FiledMemoryPoolDivisible.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

    public void put(int index, byte vl)
    {
        if (index < sizePool && index > -1)
        {
            initIndexPut(index);
            bufferbytePut[(int) (index - positionPut)] = vl;
            flagPut = true;
        }
    }
}
