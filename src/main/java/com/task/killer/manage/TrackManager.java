/*
 * Appends diagnostic track records to text files under an OSMonitor folder on external storage and
 * reads them back. Callers get the shared instance through getInstance, switch recording on with
 * enableTrack, then call recordAutoKillTrackData or recordShakeSpeed. Both build a target file and
 * hand one line of text to writeIntoFile, which creates missing folders and appends.
 * readAutoKillTrackItems walks the autokill folder, reading each file through readFile and
 * splitting it into lines. The on/off flag is static, so every instance shares it.
 */
package com.task.killer.manage;

import android.os.Environment;
import android.text.TextUtils;

import com.google.utils.LogHelper;
import com.task.killer.model.AutoKillTackItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TrackManager {

    /**
     * Folder for per-package auto-kill logs; each package gets its own "<packageName>.txt" file
     * inside it.
     */
    private final String autoKillTrackDataPath = Environment.getExternalStorageDirectory() + File.separator + "OSMonitor" + File.separator + "autokill";
    private final String TAG = TrackManager.class.getSimpleName();
    /**
     * Static, so the setting survives when the weakly held instance is reclaimed and getInstance
     * builds a new one. It starts false, so nothing is written until enableTrack(true) is called.
     */
    private static boolean enable = false;
    /**
     * Only a weak link is kept, so the instance can be reclaimed once no caller holds it;
     * getInstance then makes a fresh one.
     */
    private static WeakReference<TrackManager> sInstanceReference;
    private final String shakeSpeedTrackDataPath = Environment.getExternalStorageDirectory() + File.separator + "OSMonitor" + File.separator + "shakeSpeed";
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");

    private TrackManager() {
    }

    /**
     * Synchronized so that two threads cannot both see a cleared reference and build separate
     * instances at the same time.
     */
    public synchronized static TrackManager getInstance() {
        TrackManager trackManager = sInstanceReference == null ? null : sInstanceReference.get();
        if (trackManager == null) {
            trackManager = new TrackManager();
            sInstanceReference = new WeakReference<TrackManager>(trackManager);
        }
        return trackManager;
    }

    public void enableTrack(boolean isEnableTrack) {
        enable = isEnableTrack;
    }

    /**
     * Creates missing parent folders so FileWriter can open the file. The mkdirs result is not
     * checked, so a failure only surfaces later as an IOException inside writeIntoFile.
     */
    private void ensureParent(File outputFile) {
        File parent = outputFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * When tracking is enabled, appends item.toString() to the package's own file; otherwise it
     * only logs a debug message and writes nothing.
     */
    public void recordAutoKillTrackData(String packageName, AutoKillTackItem item) {
        if (enable) {
            File file = new File(autoKillTrackDataPath + File.separator + packageName + ".txt");
            writeIntoFile(file, item.toString());
        } else {
            LogHelper.d(TAG, "== NOT enable autokill track, please enable it at first! ==");
        }
    }

    /**
     * record shake speed into file.
     */
    public void recordShakeSpeed(float speed) {
        if(enable){
            File file = new File(shakeSpeedTrackDataPath + File.separator + "ShakeSpeed.txt");
            writeIntoFile(file,formatShakeSpeedText(speed));
        }
        else{
            LogHelper.d(TAG,"== NOT enable track shake speek, please enable it at first! ==");
        }
    }

    /**
     * Builds one record line. For example, speed 12.5 gives "Speed=12.5," followed by the current
     * time in yyyy-MM-dd,HH:mm:ss form and a newline.
     */
    private String formatShakeSpeedText(float speed){
        return "Speed=" + speed + "," + mSimpleDateFormat.format(new Date()) + "\n";
    }

    /**
     * Opens the file in append mode, so each record is added after earlier ones. A null file or
     * empty content is ignored, and I/O errors are printed and swallowed rather than passed to the
     * caller.
     */
    private void writeIntoFile(File file, String content) {
        FileWriter fw = null;
        if (file != null && !TextUtils.isEmpty(content)) {
            ensureParent(file);
            try {
                fw = new FileWriter(file, true);
                fw.write(content);
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                System.gc();
            }
        }
    }

    /**
     * Returns one list per file in the autokill folder, in listFiles order. A missing folder makes
     * listFiles return null, so the result is an empty list.
     */
    public List<LinkedList<AutoKillTackItem>> readAutoKillTrackItems() {
        List<LinkedList<AutoKillTackItem>> memSourceItems = new ArrayList<LinkedList<AutoKillTackItem>>();
        File dir = new File(autoKillTrackDataPath);
        File[] files = dir.listFiles();
        if (files != null) {
            LinkedList<AutoKillTackItem> list;
            File file;
            String[] lines;
            String line;
            for (int i = 0; i < files.length; i++) {
                list = new LinkedList<AutoKillTackItem>();
                file = files[i];
                // split drops trailing empty strings, so "a\nb\n" gives two lines. An empty or
                // unreadable file yields "" and therefore one empty line.
                lines = readFile(file).split("\n");
                for (int j = 0; j < lines.length; j++) {
                    line = lines[j];
                    list.add(AutoKillTackItem.parseMemTrackItem(line));
                }
                memSourceItems.add(list);
            }
        }
        return memSourceItems;
    }

    /**
     * Rebuilds the file text with each line ending in "\n". Returns an empty string for a null
     * file or when opening the file fails.
     */
    private String readFile(File file) {
        StringBuilder b = new StringBuilder();
        String line = "";
        if (file != null) {
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                while ((line = br.readLine()) != null) {
                    b.append(line + "\n");
                }
                br.close();
                fr.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the BufferedReader also closes the FileReader it wraps, so fr is
                    // closed directly only when br was never created.
                    if (br != null) {
                        br.close();
                    } else if (fr != null) {
                        fr.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.gc();
            }
        }
        return b.toString();
    }

}
