/*
 * Holds the whole pool in one buffer that native code allocates through ArchlibJni, indexed by
 * position cast to int. Absolute get and put leave the buffer's position alone, while write and
 * the bulk reads set it first. flash only rewinds that position.
 */
package org.zaltefen.arh;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FiledMemoryPoolInDivisible extends FiledMemoryPool
{

	private ArchlibJni libs;

	private ByteBuffer byteBuffer;

	public FiledMemoryPoolInDivisible(long memorySize)
	{
		super();
		sizePool = memorySize;
		libs = new ArchlibJni();
		byteBuffer = libs.allocNative(sizePool);
	}

	public void write(long begin, int len, byte[] buf)
	{
		((Buffer) byteBuffer).position((int) begin);
		byteBuffer.put(buf, 0, len);
	}

	/**
	 * Returns len when the range fits. When the range ends exactly at sizePool, lastn works out to
	 * sizePool - begin, which equals len: with a pool of 100, begin 90 and len 10 read 10 bytes. A
	 * zero-length read at the end returns 0, and an invalid range returns -1.
	 */
	public int read(long begin, int len, byte[] buff)
	{
		int result = -1;
		if (len + begin <= sizePool && buff != null && buff.length >= len)
		{
			if (len + begin < sizePool)
			{
				readN((int) begin, len, buff);
				result = len;
			}
			else
			{
				int lastn = (int) (len + (sizePool - begin - len));
				if (lastn > 0)
				{
					readN((int) begin, lastn, buff);
					result = lastn;
				}
				else
				{
					result = 0;
				}
			}
		}
		return result;
	}

	public void flash()
	{
		((Buffer) byteBuffer).position(0);
	}

	public void close() throws IOException
	{
		libs.freeNative(byteBuffer);
	}

	public byte get(long vl)
	{
		return byteBuffer.get((int) vl);
	}

	public int readN(int position, int num, byte[] buf)
	{
		int result = num;
		if (position + num <= sizePool && position > -1)
		{
			((Buffer) byteBuffer).position(position);
			byteBuffer.get(buf, 0, num);
		}
		else
		{
			result = 0;
		}
		return result;
	}

	public int read6(int position, byte[] buf)
	{
		int result = 6;
		if (position + result <= sizePool && position > -1)
		{
			((Buffer) byteBuffer).position(position);
			byteBuffer.get(buf, 0, result);
		}
		else
		{
			result = 0;
		}
		return result;
	}

	public int readIntLittleEndian(int position)
	{
		int result;
		// position + 3 < sizePool keeps all four bytes in range.
		if (position + 3 < sizePool && position > -1)
		{
			result = ((get(position + 3) & 0xff) << 24) | ((get(position + 2) & 0xff) << 16) | ((get(position + 1) & 0xff) << 8) | (get(position) & 0xff);
		}
		else
		{
			result = 0;
		}
		return result;
	}

	public short readShortLittleEndian(int position)
	{
		short result = 0;
		if (position + 1 < sizePool && position > -1)
		{
			result = (short) (((short) (((get(position + 1) & 0xff) + result)) << 8));
			result = (short) ((get(position) & 0xff) + result);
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
			byteBuffer.put((int) position, vl);
		}
	}

	public void put(int index, byte vl)
	{
		if (index < sizePool && index > -1)
		{
			byteBuffer.put(index, vl);
		}
	}
}
