package com.talnevik.ota_library.Tools;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log
{
    /**
     * One writer for the whole process; null whenever no file is open.
     */
    private static FileWriter writer;
    /**
     * Checked by every output method before it formats anything, and returned by getCurrentMode.
     */
    private static boolean Recording_OnOff=false;

    public static boolean getCurrentMode()
    {
        return Recording_OnOff;
    }

    public static void SetLogRecording(boolean Mode)
    {
        // The flag is set before the file opens, so if opening fails, recording stays on while no
        // file is open. While the writer is null, the output calls skip the file.
        Recording_OnOff=Mode;
        if(Recording_OnOff)
        {
            // One file per call, named to the second; two starts within the same second share the
            // file and the second appends to it. A file still open is closed first.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            Date d = new Date();
            String s=sdf.format(d);
            try
            {
                File path = Environment.getExternalStorageDirectory();
                File logFile = new File(path.getPath()+"/OTALog/");
                if (!logFile.exists())
                {
                    logFile.mkdirs();
                }
                if(writer != null)
                {
                    writer.close();
                    writer = null;
                }
                writer = new FileWriter(logFile.getPath()+"/TalnevikLog_"+s+".log", true);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }else
        {
            // Turning recording off closes the file and nulls the writer, so a later start opens a
            // fresh one.
            try
            {
                if(writer != null)
                {
                    writer.close();
                    writer = null;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    public static void i(String Tag,String message)
    {
        android.util.Log.i(Tag, message);
        if(Recording_OnOff ==true)
        {
            // Month-day, then time to milliseconds; each call builds its own formatter.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            Date curDate = new Date();
            String dateStr = sdf.format(curDate);
            try
            {
                if(writer != null)
                {
                    // Line format is timestamp, space, tag, colon, space, message, newline; the
                    // flush hands each line to the file at once rather than leaving it buffered
                    // until close.
                    writer.write(dateStr + " " + Tag + ": " + message + "\n");
                    writer.flush();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void w(String Tag,String message)
    {
        android.util.Log.w(Tag, message);
        if(Recording_OnOff ==true)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            Date curDate = new Date();
            String dateStr = sdf.format(curDate);
            try
            {
                if(writer != null)
                {
                    // Same format as i, with [W] placed straight after the colon and space, with
                    // no space before the message.
                    writer.write(dateStr + " " + Tag + ": [W]" + message + "\n");
                    writer.flush();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void e(String Tag,String message)
    {
        android.util.Log.e(Tag, message);
        if(Recording_OnOff ==true)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            Date curDate = new Date();
            String dateStr = sdf.format(curDate);
            try
            {
                if(writer != null)
                {
                    // [E] marks error lines the same way as the other level markers.
                    writer.write(dateStr + " " + Tag + ": [E]" + message + "\n");
                    writer.flush();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Produces the same logcat and file output as the two-argument e.
     */
    public static void e(String Tag,String message, Throwable tr)
    {
        android.util.Log.e(Tag, message);
        if(Recording_OnOff ==true)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            Date curDate = new Date();
            String dateStr = sdf.format(curDate);
            try
            {
                if(writer != null)
                {
                    writer.write(dateStr + " " + Tag + ": [E]" + message + "\n");
                    writer.flush();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void d(String Tag,String message)
    {
        android.util.Log.d(Tag, message);
        if(Recording_OnOff ==true)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            Date curDate = new Date();
            String dateStr = sdf.format(curDate);
            try
            {
                if(writer != null)
                {
                    // [D] marks debug lines, placed like the other markers.
                    writer.write(dateStr + " " + Tag + ": [D]" + message + "\n");
                    writer.flush();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void v(String Tag,String message)
    {
        android.util.Log.v(Tag, message);
        if(Recording_OnOff ==true)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            Date curDate = new Date();
            String dateStr = sdf.format(curDate);
            try
            {
                if(writer != null)
                {
                    // [V] marks verbose lines, placed like the other markers.
                    writer.write(dateStr + " " + Tag + ": [V]" + message + "\n");
                    writer.flush();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
