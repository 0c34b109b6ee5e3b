/*
 * Fixed-capacity circular byte queue. add writes at buffer_end, reads take from buffer_begin, and
 * both indices wrap to 0 at the array end, while buffer_len counts stored bytes. Capacity is set
 * once in the constructor and never grows.
 */
package com.galnebex.madbitdspplayer;

public class myFifo
{
    private byte [] buffer;
    private int buffer_begin=0;
    private int buffer_end=0;
    private int buffer_len=0;
    myFifo(int size)
    {
        buffer = new byte[size];
    }
    public int length(){
        return buffer_len;
    }
    public boolean add(byte [] chunk)
    {
        // All-or-nothing: a chunk that does not fit whole is refused with false and nothing is
        // written.
        if(buffer_len+chunk.length>buffer.length) return false;
        for(int i=0;i<chunk.length;i++)
        {
            buffer[buffer_end]=chunk[i];
            buffer_end++;
            if(buffer_end==buffer.length) buffer_end=0;
            buffer_len++;
        }
        return true;
    }
    public byte[] getAll()
    {
        byte[] res = new byte[buffer_len];
        for(int i=0;i<buffer_len;i++)
        {
            res[i] = buffer[buffer_begin];
            buffer_begin++;
            if(buffer_begin==buffer.length) buffer_begin=0;
        }
        // clear resets both indices to 0 after the drain. An empty queue yields a zero-length
        // array, whereas get returns null.
        clear();
        return res;
    }
    public byte[] get(int size)
    {
        // Returns null for a non-positive size or an empty queue; otherwise returns at most
        // buffer_len bytes.
        if(size<=0) return null;
        if(buffer_len==0) return null;
        if(size>buffer_len) size = buffer_len;
        byte[] res = new byte[size];
        for(int i=0;i<res.length;i++)
        {
            res[i] = buffer[buffer_begin];
            buffer_begin++;
            if(buffer_begin==buffer.length) buffer_begin=0;
            buffer_len--;
        }
        return res;
    }
    public byte read_at(int p)
    {
        // Peeks at offset p from the oldest byte without removing it. An out-of-range p returns 0,
        // the same as a stored zero byte.
        if(p>=buffer_len) return 0;
        if(p<0) return 0;
        int n = p + buffer_begin;
        if(n>=buffer.length) n-=buffer.length;
        return buffer[n];
    }
    public void remove(int size)
    {
        if(size<0) return;
        if(size>=buffer_len)
        {
            clear();
            return;
        }
        buffer_begin+=size;
        if(buffer_begin>=buffer.length) buffer_begin-=buffer.length;
        buffer_len-=size;
    }
    public void clear()
    {
        buffer_begin=0;
        buffer_end=0;
        buffer_len=0;
    }
}
