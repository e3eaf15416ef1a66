/*
 * Checks FileUtils' log writing on Robolectric's external storage: once the base folder exists,
 * each call appends a timestamped line to its Log.txt, and without the folder a write is dropped
 * without an exception.
 */
package com.beldenix.eppclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private static File[] folders() {
        // Only directories count, so the result shows whether the base folder was created.
        return Environment.getExternalStorageDirectory().listFiles((FileFilter) File::isDirectory);
    }

    @Test
    public void logLinesAreAppendedToTheLogFileInTheBaseFolder() throws Exception {
        FileUtils.createBaseFolder();
        assertEquals(1, folders().length);
        FileUtils.writeLogInFile("wifi added");
        FileUtils.writeLogInFile("hotspot set");
        List<String> lines = Files.readAllLines(new File(folders()[0], "Log.txt").toPath());
        assertEquals(2, lines.size());
        // Each line is a yyyy-MM-dd HH:mm:ss timestamp, a space, then the message.
        assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d wifi added"));
        assertTrue(lines.get(1).endsWith(" hotspot set"));
    }

    @Test
    public void withoutTheBaseFolderNothingIsWrittenAndNothingThrown() {
        FileUtils.writeLogInFile("lost");
        // The write itself does not create the base folder.
        assertEquals(0, folders().length);
    }
}
