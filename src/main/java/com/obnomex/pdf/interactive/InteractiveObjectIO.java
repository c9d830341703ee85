/*
 * Reads and writes interactive objects as JSON files. A flat array is produced by
 * saveObjectsToJsonFile and read back by loadObjectsFromFile. A map of page index to object lists
 * is saved as one JSON object whose keys are the page numbers as strings and can be read raw with
 * loadJsonFile. Each method catches its own failures, prints the stack trace and reports the
 * failure through its return value (null or false) instead of throwing.
 */
package com.obnomex.pdf.interactive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InteractiveObjectIO {
    /**
     * A null list gives an empty array; each element is stored as its toJson output.
     */
    public static JSONArray createJSONArray(List<InteractiveObject> iocl) {
        JSONArray jsonArray = new JSONArray();

        if (iocl != null) {
            for (int i = 0; i < iocl.size(); ++i) {
                jsonArray.put(iocl.get(i).toJson());
            }
        }

        return jsonArray;
    }

    public static JSONObject loadJsonFile(File file) {
        try {
            String pagesStr = loadTextFile(file, "utf-8");
            return new JSONObject(pagesStr);
        } catch (Throwable ttt) {
            ttt.printStackTrace();
        }

        return null;
    }

    /**
     * The file must hold a top-level JSON array, the form written by saveObjectsToJsonFile. Null
     * means the file could not be read or parsed; element errors are handled by the factory and
     * give an empty list.
     */
    public static List<InteractiveObject> loadObjectsFromFile(File file, InteractiveObjectFactory ioFactory) {
        try {
            String jsonString = loadTextFile(file, "utf-8");
            JSONArray jsonArray = new JSONArray(jsonString);

            return ioFactory.loadFromJsonArray(jsonArray);
        } catch (Throwable ttt) {
            ttt.printStackTrace();
        }

        return null;
    }

    /**
     * Joins the lines with '\n', so a trailing newline in the file is dropped. An empty file gives
     * null, because the first readLine returns null and building the StringBuilder from it throws.
     * Null is also returned when the file cannot be opened or read before the first line is taken.
     */
    public static String loadTextFile(File file, String encoding) {
        BufferedReader br = null;
        StringBuilder resultSB = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));

            String line;
            line = br.readLine();

            resultSB = new StringBuilder(line);
            line = br.readLine();

            while (line != null) {
                resultSB.append('\n').append(line);
                line = br.readLine();
            }
        } catch (Throwable ttt) {
            ttt.printStackTrace();
        } finally {
            // Wrapped so that a failure on close is ignored, including when the reader was never
            // opened and br is still null.
            try {
                br.close();
            } catch (Throwable x) {

            }
        }

        return resultSB == null ? null : resultSB.toString();
    }

    /**
     * Page indices are sorted ascending before the output object is built. Each index becomes a
     * string key, so pages 0 and 3 give {"0":[...],"3":[...]}. A page mapped to null is written as
     * an empty array.
     */
    public static boolean saveInteractiveObjects(File file, HashMap<Integer,List<InteractiveObject>> objectsByPage) {
        try {
            List<Integer> keys = new ArrayList<Integer>(objectsByPage.keySet());
            Collections.sort(keys);

            JSONObject mainObject = new JSONObject();
            for (int i = 0; i < keys.size(); ++i) {
                Integer pageIndex = keys.get(i);
                JSONArray array = createJSONArray(objectsByPage.get(pageIndex));
                mainObject.put(pageIndex.toString(), array);
            }

            String contents = mainObject.toString();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
            writer.print(contents);
            writer.flush();
            writer.close();

            return true;
        } catch (Throwable ttt) {
            ttt.printStackTrace();
        }

        return false;
    }

    /**
     * When the object has no state to save (stateToJson returns null), no file is written and true
     * is still returned.
     */
    public static boolean saveObjectStateToJsonFile(File file, InteractiveObject object) {
        try {
            JSONObject json = object.stateToJson();
            if (json == null) {
                return true;
            }

            PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
            writer.print(json.toString());
            writer.flush();
            writer.close();

            return true;
        } catch (Throwable ttt) {
            ttt.printStackTrace();
        }

        return false;
    }

    public static boolean saveObjectsToJsonFile(File file, List<InteractiveObject> objects) {
        try {
            JSONArray array = createJSONArray(objects);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
            writer.print(array.toString());
            writer.flush();
            writer.close();

            return true;
        } catch (Throwable ttt) {
            ttt.printStackTrace();
        }

        return false;
    }
}
