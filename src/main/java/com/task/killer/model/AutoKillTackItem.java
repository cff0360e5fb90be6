/*
 * Holds one auto-kill event (reason, killed app count, free memory and time) and renders it as the
 * text line that TrackManager appends to a package's log file.
 */
package com.task.killer.model;

import com.google.utils.Formater;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoKillTackItem {

    private KillReason reason;
    private int killAppCount;
    private long freeMemory;
    private long time;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,yyyy/MM/dd");


    public void setReason(KillReason reason){
        this.reason = reason;
    }

    public void setKillAppCount(int killCount){
        this.killAppCount = killCount;
    }

    public int getKillAppCount(){
        return killAppCount;
    }

    public void setFreeMemory(long freeMemory){
        this.freeMemory = freeMemory;
    }

    public long getFreeMemory(){
        return freeMemory;
    }

    public void setTime(long time){
        this.time = time;
    }

    public long getTime(){
        return time;
    }

    public String toString(){
        // Joins fields with "-" in this order: reason, time in HH:mm:ss,yyyy/MM/dd form, app
        // count, raw free memory, then that size as formatted by Formater. The line ends with a
        // newline, so appended records stay one per line.
        return reason + "-" +dateFormat.format(new Date(getTime())) + "-"+getKillAppCount() + "-" + getFreeMemory() + "-" + Formater.formatFileSize(getFreeMemory()) + "\n";
    }

    public static AutoKillTackItem parseMemTrackItem(String line) {
        return null;
    }

}
