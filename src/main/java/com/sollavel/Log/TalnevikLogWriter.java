/*
 * Writes log lines to logcat and, when switched on, also to a file under OTALog on external
 * storage. setFileName opens the writer that i uses, so it has to run before file writing is
 * switched on; closeFile closes it. The file name and the on/off switch are static and shared by
 * every instance, while each instance holds its own writer.
 */
package com.sollavel.Log;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TalnevikLogWriter
{
    File path = null;
    private FileWriter tempFile;
    File logFile;
    /**
     * Shared across instances; the last setFileName call on any instance sets it.
     */
    private static String logFileName="inital";
    private static boolean switchFlag=false;

    public void setFileName(String fileName)
    {
        logFileName = fileName;

        try
        {
            path = Environment.getExternalStorageDirectory();
            logFile = new File(path.getPath()+"/OTALog/");

            if (!logFile.exists())
            {
                logFile.mkdirs();
            }
            // A file still open is closed first. FileWriter without append, so an existing file
            // with the same name is truncated.
            if (tempFile != null)
            {
                closeFile();
            }
            tempFile = new FileWriter(logFile.getPath()+"/TalnevikLog_"+ logFileName+".log");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void closeFile()
    {
        try
        {
            tempFile.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setSwitchFlag(boolean flag)
    {
        switchFlag = flag;
    }

    public void i(String Tag,String message)
    {
        android.util.Log.i(Tag,message);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        Date curDate = new Date();
        String dateStr = sdf.format(curDate);
        try
        {
            // With the switch on but no file opened on this instance, write throws on the null
            // writer and the catch prints it; the logcat line has already gone out.
            if(switchFlag)
            {
                tempFile.write(dateStr + " " + Tag + ": " + message + "\n");
                tempFile.flush();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


}
