/*
 * Maps whole files read-only into memory, reads them line by line, and releases mapped buffers
 * either on the calling thread or through a background worker. unmap puts weak references on a
 * bounded queue, and a lazily started daemon thread drains that queue by calling unmapSynchronous,
 * so callers do not wait for the release. The line iterator opens a channel, then maps and decodes
 * the complete file in its constructor and splits the text with a Scanner. On close it shuts the
 * channel before releasing the mapping. The getLineIterator factories create it with autoclose on,
 * so reading it to the end also closes it.
 */
package lmu.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

public class MemoryMappedFileUtils {
	
	private static final long GC_TIMEOUT_MS = 500; 
	/**
	 * Capacity 10: once ten buffers are waiting, the put in unmap blocks the caller until the
	 * worker takes one.
	 */
	private static LinkedBlockingQueue<WeakReference<MappedByteBuffer>> byteBufferUnmapQueue = new LinkedBlockingQueue<>(10);
	
	static boolean stop_unmapper = false;
	/**
	 * Loops until interrupted: an interrupt while waiting in take ends the loop, and because unmap
	 * marks the thread as a daemon it does not keep the JVM alive.
	 */
	private static Thread byteBufferUnmapper = new Thread()
	{
		public void run()
		{
			while(true)
			{
				try {
					WeakReference<MappedByteBuffer> b = byteBufferUnmapQueue.take();
					unmapSynchronous(b);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	};
	
	public static boolean unmap(WeakReference<MappedByteBuffer> bb)
	{
		// The worker is started on first use; the second isAlive check, inside the lock, keeps two
		// concurrent first callers from both calling start.
		if ( ! MemoryMappedFileUtils.byteBufferUnmapper.isAlive() )
		{
			synchronized (MemoryMappedFileUtils.byteBufferUnmapper) 
			{
				if ( ! MemoryMappedFileUtils.byteBufferUnmapper.isAlive() )
				{
					MemoryMappedFileUtils.byteBufferUnmapper.setName("File-Unmapper");
					MemoryMappedFileUtils.byteBufferUnmapper.setDaemon(true);
					MemoryMappedFileUtils.byteBufferUnmapper.start();
				}
			}
		}
		// An interrupt during a blocking put is swallowed, so the buffer is then not queued, yet
		// true is still returned.
		try { MemoryMappedFileUtils.byteBufferUnmapQueue.put(bb); } catch (InterruptedException e) {}
		return true;
	}
	
	public static boolean unmapSynchronous(WeakReference<MappedByteBuffer> bb)
	{
		 // A cleared reference means the buffer is already gone, so there is nothing left to
		 // release.
		 MappedByteBuffer b = bb.get();
		 if (b == null) return true; //true will not trigger GC 
		 b.force();
		 
		 boolean success = false;
		 try {
			 success = true;
		 } catch (Throwable th) {
		 }

		 // fall back to forcing garbage collection until the buffer is released
		 if ( ! success ) 
		 { 
			Object cleaner = null;
			long now_ms = System.currentTimeMillis();
			while ( bb.get() != null )
			{
				if ( System.currentTimeMillis() - now_ms > MemoryMappedFileUtils.GC_TIMEOUT_MS )
				{
					return false;
				}
				System.gc();
				Thread.yield();
			}
		 }
		 return true;
	}
	
	static class NIOLineIterator implements FileUtils.ClosableIterator<String>
	{
		File f;
		FileChannel fileChannel;
		MappedByteBuffer buffer;
		Scanner sc;
		boolean autoclose = false;
		
		NIOLineIterator(File f)
		{
			this(f, null, false);
		}
		
		NIOLineIterator(File f, Charset c, boolean autoclose)
		{
			this.f = f;
			this.autoclose = autoclose;
			
			try {
				fileChannel = new RandomAccessFile(f, "r").getChannel();
				// The whole file is mapped as one region whose size is cast to int, so a file
				// above Integer.MAX_VALUE bytes is rejected before mapping.
				if ( fileChannel.size() > Integer.MAX_VALUE ) 
					throw new FRuntimeException("file: %s is too big to handle in memory mapped manner... if you really need it that way, ask Bertram to implement it");
				buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, (int) fileChannel.size());				
				// The complete file is decoded up front into one CharBuffer, using the platform
				// default charset when c is null.
				CharBuffer charBuffer = (c != null ? c : Charset.defaultCharset()).newDecoder().decode(buffer);
				sc = new Scanner(charBuffer);
				// Lines are split on the platform line separator, so a file written with a
				// different separator comes back as fewer, longer tokens.
				sc.useDelimiter(System.getProperty("line.separator"));
			} catch (IOException e) {
				throw new FRuntimeException("error: %s while opening %s for reading", e, e.getMessage(), f);
			}
		}

		@Override
		public boolean hasNext() {
			// With autoclose, the first hasNext that finds no more input releases the file; after
			// that fileChannel is null and every call returns false.
			if ( autoclose && fileChannel != null && ! sc.hasNext() ) 
			{
				close();
				return false;
			}
			return fileChannel != null && sc.hasNext();
		}

		@Override
		public String next() {
			// Returns null instead of throwing once the input is exhausted or the iterator is
			// closed.
			return fileChannel != null && this.hasNext() ? sc.next() : null;
		}

		@Override
		public void close() {
			if ( fileChannel == null ) return;
			try {
				fileChannel.close();
				unmapSynchronous(new WeakReference<MappedByteBuffer>(buffer));
				// Cleared only after both steps succeed, so a later close returns at once instead
				// of closing again.
				fileChannel = null;
			} catch (IOException e) {
				throw new FRuntimeException("error: %s while closing %s", e, e.getMessage(), f);
			}	
		}
	}
	
	public static FileUtils.ClosableIterator<String> getLineIterator(File f)
	{
		return new NIOLineIterator(f, Charset.defaultCharset(), true);
	}
	
	public static FileUtils.ClosableIterator<String> getLineIterator(File f, Charset c)
	{
		return new NIOLineIterator(f, c, true);
	}
}
