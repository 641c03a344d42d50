/*
 * Defines a fixed-size byte store addressed by position, with a factory that chooses its backing
 * from system properties. createPool returns the file-backed FiledMemoryPoolDivisible when
 * setAvailableMemory was never called or the size is large, and returns the native-memory
 * FiledMemoryPoolInDivisible otherwise. setPoolPath picks the temporary file the file-backed pool
 * uses, and deletePoolFile removes it.
 */
package org.zaltefen.arh;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class FiledMemoryPool
{

	public static final int MAX_VAL_READBUFF = 1048576;

    public static String PROP_POOL_AVAILABLE_MEMORY = "pool_available_memory";

    public static String PROP_POOL_PATH = "pool_path";

    /**
     * Capacity in bytes; the valid positions run from 0 to sizePool - 1.
     */
    protected long sizePool;

    public abstract void flash();

    public abstract void write(long index, int size, byte[] buff);

    public abstract int read(long index, int size, byte[] buff);

	public abstract int read6(int index, byte[] buffer);

	public abstract int readN(int index, int size, byte[] buffer);

	public abstract byte get(long index);

	public abstract void put(int index, byte val);

    public abstract void put(long index, byte val);

    public abstract int readIntLittleEndian(int index);

    public abstract void close() throws IOException;

    public abstract short readShortLittleEndian(int index);

    /**
     * Fills startIndex up to but not including endIndex through the int put.
     */
    public void fill(int startIndex, int endIndex, byte val)
    {
        for (int i = startIndex; i < endIndex; i++)
            this.put(i, val);
    }

    public long getSize()
    {
        return sizePool;
    }

    /**
     * A missing property reads as -1 and selects the file pool. Otherwise memory is used only when
     * the size is at most the limit divided by 2.1: with 2100 bytes available, a 1000-byte pool
     * stays in memory and a 1001-byte pool goes to a file.
     */
    public static FiledMemoryPool createPool(long memoryFileSize) throws FileNotFoundException, IOException
    {
        FiledMemoryPool retVl;
        long availablemem = Long.parseLong(System.getProperty(PROP_POOL_AVAILABLE_MEMORY, "-1"));
        // without a known memory limit, or for large pools, use the file-backed pool
        if (availablemem == -1 || (memoryFileSize > availablemem / 2.1))
        {
            retVl = new FiledMemoryPoolDivisible(memoryFileSize);
        }
        else
        {
            retVl = new FiledMemoryPoolInDivisible(memoryFileSize);
        }
        return retVl;
    }

    public static void setAvailableMemory(long availablemem)
    {
        System.setProperty(PROP_POOL_AVAILABLE_MEMORY, Long.toString(availablemem));
    }

    public static void setPoolPath(String path)
    {
        System.setProperty(PROP_POOL_PATH, path);
    }

    /**
     * Uses the same default name as the file pool, and removes the parent folder only when it is
     * named ArchiDroid in any letter case.
     */
    public static void deletePoolFile()
    {
        String path = System.getProperty(PROP_POOL_PATH, "mempool.tmp");
        if (path != null)
        {
            File poolFile = new File(path);
            if (poolFile.exists() == true)
            {
                poolFile.delete();
            }
            File par = poolFile.getParentFile();
            if (par != null && par.isDirectory() == true && par.getName().equalsIgnoreCase("ArchiDroid") == true)
            {
                par.delete();
            }
        }
    }
}
