/*
 * Returns a per-install id: the first call writes a random UUID as text into a file in the app's
 * files directory, and every call reads that file back whole and returns its text.
 */
package org.obnevan.xscribus;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/** One id for this install, made on first use and kept in a file of the app. */
public class Installation
{
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Synchronized so two threads cannot both find the file missing and write different ids.
     */
    public synchronized static String id(Context context)
    {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try
        {
            if (!installation.exists())
            {
                FileOutputStream out = new FileOutputStream(installation);
                out.write(UUID.randomUUID().toString().getBytes());
                out.close();
            }
            DataInputStream in = new DataInputStream(new FileInputStream(installation));
            byte[] bytes = new byte[(int) installation.length()];
            in.readFully(bytes);
            in.close();
            return new String(bytes);
        } catch (IOException e)
        {
            // File errors surface unchecked, so callers need no catch.
            throw new RuntimeException(e);
        }
    }
}
