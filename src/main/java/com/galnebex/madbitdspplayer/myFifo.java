package com.galnebex.madbitdspplayer;

/**
 * Fixed-capacity byte ring buffer, with no synchronization of its own.
 */
public class myFifo
{
    private byte [] bufer;
    private int bufer_begin=0;
    private int bufer_end=0;
    private int bufer_len=0;
    myFifo(int size)
    {
        bufer = new byte[size];
    }
    public int length(){
        return bufer_len;
    }
    public boolean add(byte [] chunk)
    {
        // All or nothing: a chunk that does not fit entirely is rejected and no bytes are written.
        if(bufer_len+chunk.length>bufer.length) return false;
        for(int i=0;i<chunk.length;i++)
        {
            bufer[bufer_end]=chunk[i];
            bufer_end++;
            if(bufer_end==bufer.length) bufer_end=0;
            bufer_len++;
        }
        return true;
    }
    public byte[] getAll()
    {
        // Returns an empty array, not null, when the buffer is empty, unlike get.
        byte[] res = new byte[bufer_len];
        for(int i=0;i<bufer_len;i++)
        {
            res[i] = bufer[bufer_begin];
            bufer_begin++;
            if(bufer_begin==bufer.length) bufer_begin=0;
        }
        clear();
        return res;
    }
    public byte[] get(int size)
    {
        // Returns null when size <= 0 or the buffer is empty, and returns fewer bytes if fewer are
        // stored.
        if(size<=0) return null;
        if(bufer_len==0) return null;
        if(size>bufer_len) size = bufer_len;
        byte[] res = new byte[size];
        for(int i=0;i<res.length;i++)
        {
            res[i] = bufer[bufer_begin];
            bufer_begin++;
            if(bufer_begin==bufer.length) bufer_begin=0;
            bufer_len--;
        }
        return res;
    }
    public byte read_at(int p)
    {
        if(p>=bufer_len) return 0;
        if(p<0) return 0;
        // p counts from the oldest byte. With capacity 8, begin 6 and p 3, the index wraps to 9 -
        // 8 = 1.
        int n = p + bufer_begin;
        if(n>=bufer.length) n-=bufer.length;
        return bufer[n];
    }
    public void remove(int size)
    {
        if(size<0) return;
        // Dropping at least everything stored resets to an empty buffer.
        if(size>=bufer_len)
        {
            clear();
            return;
        }
        bufer_begin+=size;
        if(bufer_begin>=bufer.length) bufer_begin-=bufer.length;
        bufer_len-=size;
    }
    public void clear()
    {
        bufer_begin=0;
        bufer_end=0;
        bufer_len=0;
    }
}
