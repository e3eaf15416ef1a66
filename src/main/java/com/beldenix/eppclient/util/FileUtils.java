/*
 * Keeps a plain-text log on external storage. createBaseFolder makes the app folder under the
 * storage root, and writeLogInFile appends one timestamped line per call to Log.txt inside it, so
 * the folder must exist first.
 */
package com.beldenix.eppclient.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileUtils {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static void createBaseFolder(){
        File baseFolder = new File(Environment.getExternalStorageDirectory(), "Endpoint Protector");

        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }
    }

    public static void writeLogInFile(String log){

        Calendar c = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
        try {
            // This path repeats the folder name used in createBaseFolder, and the two must match.
            // If the folder is absent, opening fails and the stack trace is only printed.
            File logFile = new File(Environment.getExternalStorageDirectory()+"/Endpoint Protector" , "Log.txt");
            try (FileOutputStream f = new FileOutputStream(logFile, true);
                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(f)) {
                outputStreamWriter.append(dateFormat.format(c.getTime())+" "+log+"\n");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
