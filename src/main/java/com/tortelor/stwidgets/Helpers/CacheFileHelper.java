/*
 * Stores single Boolean or Integer values as text, one value per file name, in the context's cache
 * directory, and reads them back. Writes replace the whole file with the value's String.valueOf
 * text. Reads take the entire file content and parse it. Any read failure is printed and mapped to
 * a fixed fallback (false or -99), so callers never see an exception. The static saveBoolean wraps
 * the constructor and writeBoolean for one-off calls.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;

public class CacheFileHelper
{
    Context context;

    public CacheFileHelper (Context c)
    {
        context = c;
    }

    public static void saveBoolean ( Context context, String fileName, Boolean value )
    {
        CacheFileHelper helper = new CacheFileHelper(context);
        helper.writeBoolean(fileName, value);
    }

    public Boolean readBoolean ( String filename )
    {
        Boolean result;
        try
        {
            File file = new File(context.getCacheDir(), filename);

            String val;
            try ( Scanner scanner = new Scanner(file) )
            {
                // The end-of-input delimiter makes next() return the whole file as one token. An
                // empty file makes next() throw, which the catch turns into false.
                val = scanner.useDelimiter("\\Z").next();
            }
            // parseBoolean yields true only for "true" in any letter case. Any other text,
            // including "null" written for a null value, reads back as false.
            result = Boolean.parseBoolean( val );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    public Integer readInteger ( String filename )
    {
        Integer result;
        try
        {
            File file = new File(context.getCacheDir(), filename);

            String val;
            try ( Scanner scanner = new Scanner(file) )
            {
                val = scanner.useDelimiter("\\Z").next();
            }
            result = Integer.parseInt( val );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A stored value of -99 reads back the same as a missing or unparsable file, so
            // callers cannot tell the two apart.
            result = -99;
        }
        return result;
    }

    public void writeBoolean ( String filename, Boolean value )
    {
        try
        {
            String b =String.valueOf(value);
            // The stream is not opened in append mode, so the file is created or truncated and
            // holds only this value.
            FileOutputStream fileOutputStream = new FileOutputStream(
                    new File(context.getCacheDir(),filename) );
            fileOutputStream.write( b.getBytes() );
            fileOutputStream.close();
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }
    }

    public void writeInteger ( String filename, Integer value )
    {
        try
        {
            // A null Integer is written as "null", which readInteger cannot parse and so returns
            // -99.
            String b =String.valueOf(value);
            FileOutputStream fileOutputStream = new FileOutputStream(
                    new File(context.getCacheDir(),filename) );
            fileOutputStream.write( b.getBytes() );
            fileOutputStream.close();
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }
    }
}
