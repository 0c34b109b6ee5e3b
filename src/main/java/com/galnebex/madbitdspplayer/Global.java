/*
 * Interface fields are static final, so this one MadbitIO instance is shared app-wide.
 */
package com.galnebex.madbitdspplayer;

public interface Global {
    MadbitIO madbit_io  = new MadbitIO();
}
