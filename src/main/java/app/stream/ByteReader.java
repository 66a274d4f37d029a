package app.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Contract for byte sources that refill on demand. Callers call fill() before reading, or let
 * nextByte() call it.
 */
public interface ByteReader { 
	
  /**  
   * Makes at least one more byte available, reading from the source if needed.  
   *   
   * @return  
   *            {@code false} if no more bytes can be made available;  
   *            {@code true} if at least one unread byte is in the buffer.  
   * @throws IOException  
   */  
  boolean fill() throws IOException; 
   
  byte nextByte() throws IOException; 

  /**  
   * Buffered reading of a byte stream provided by an InputStream.  
   */  
  public static class BufferedByteReader implements ByteReader {  
    
    protected final byte[] buffer;
	protected final InputStream source; 
 
    /**  
     * Start of pumped input from the buffer, inclusive. 
     */  
    protected final int start;  
  
    /**  
     * The next byte to be read from the buffer.  
     */  
    protected int position;  
   
    /**  
     * End of pumped input from the buffer, exclusive.  
     */  
    protected int limit;  
 
  
    public BufferedByteReader(InputStream source, byte[] buffer) {  
      this.source = source;  
      this.buffer = buffer; 
      this.start = 0; 
      this.position = 0; 
      this.limit = 0;  
    }  
    
    /** 
     * Makes at least one more byte available, reading from the source if needed. 
     * 
     * @return 
     *            {@code false} if no more bytes can be made available; 
     *            {@code true} if at least one unread byte is in the buffer. 
     * @throws IOException 
     */  
    public boolean fill() throws IOException {  
      if (position < limit) {  
        return true;  
      }  
      if (source == null) {  
        return false; // not reading from InputStream  
      }  
      // Bytes are appended after what was already read, and the buffer is never compacted. Once it
      // is full, fill() reports no more data, even if the source has more.
      int remaining = buffer.length - position;  
      if (remaining < 1) {  
        return false;  
      }  
      int current = source.read(buffer, position, remaining);  
      if (current <= 0) {  
        return false;  
      }  
      limit += current;  
      return true;  
    }  
    
    /**
     * Nothing that was read is discarded, so rewinding to start replays the same bytes without
     * touching the source.
     */
    public void reset() { 
      position = start;
    } 
 
    public byte nextByte() throws IOException { 
      // Running out of bytes is an EOFException here, never a sentinel value. The message reports
      // how many bytes were consumed and the buffer size.
      if (position >= limit) {
        if (!fill()) {
          throw new EOFException("Failed auto-detect: could not read more than " + position
              + " bytes (max buffer size: " + buffer.length + ")");
        }
      } 
      return buffer[position++]; 
    } 
    
    /**
     * Wraps a fixed slice of an existing array, with no source. Only offset through
     * offset+length-1 is readable, and reset() rewinds to offset.
     */
    public BufferedByteReader(byte[] buffer, int offset, int length) {  
      this.source = null; 
      this.buffer = buffer; 
      this.position = offset; 
      this.start = offset;
      this.limit = offset + length;
    }  

  }

}
