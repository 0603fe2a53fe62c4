/*
 * Static I/O and SQL-text helpers: splitting a SQL script into statements, opening the first entry
 * of a zip stream, copying one stream into another, and reading a whole stream into a string. The
 * zip and copy helpers pass any failure through rethrow, so callers get the original exception
 * type without a checked throws clause.
 */
package com.bridavio.flextplan.database;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class IoUtils {

    private static final String TAG = BaseDatabase.class.getSimpleName();

    // Splits a SQL script on semicolons that are not inside double quotes.
    public static List<String> splitStatements(String str) {
        List<String> strings = new ArrayList<>();
        StringBuilder builder = new StringBuilder();

        boolean insideQuote = false;
        char[] chars = str.toCharArray();

        for (int i = 0; i < str.length(); ++i) {
            char c = chars[i];

            // Every double quote flips the flag, so a script with an odd number of quotes treats
            // everything after the last one as quoted. The quote characters stay in the statement
            // text.
            if (c == '"') {
                insideQuote = !insideQuote;
            }

            if (c == ';' && !insideQuote) {
                // Adjacent semicolons add nothing, so "a;;b" yields "a" and "b". Whitespace
                // between two semicolons still yields an empty string after trim.
                if (builder.length() > 0) {
                    strings.add(builder.toString().trim());
                    builder = new StringBuilder();
                }
            } else {
                builder.append(c);
            }
        }

        // A final statement with no closing semicolon is still kept.
        if (builder.length() > 0) {
            strings.add(builder.toString().trim());
        }

        return strings;
    }

    public static ZipInputStream openFirstZipEntry(InputStream zippedInputStream) {
        try {
            ZipInputStream zipInput = new ZipInputStream(zippedInputStream);
            ZipEntry entry = zipInput.getNextEntry();
            // The returned stream is positioned at the first entry, so reads give that entry's
            // bytes. An archive with no entries gives null.
            if (entry != null) {
                Log.w(TAG, "extracting file: '" + entry.getName() + "'...");
                return zipInput;
            }
            return null;
        } catch (Throwable t) {
            // rethrow never returns; writing throw satisfies the compiler that this path ends
            // here.
            throw rethrow(t);
        }
    }

    public static void copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buf = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream; the loop also stops if a read returns 0.
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
            // Both streams are closed here, so callers must not use either one afterwards.
            output.flush();
            output.close();
            input.close();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static String readAll(InputStream is) {
        // "\\A" matches only at the start of input, so next() returns everything that remains as
        // one token. On empty input next() throws NoSuchElementException.
        return new Scanner(is).useDelimiter("\\A").next();
    }

    // Rethrows any throwable, checked or not, unchanged and without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
