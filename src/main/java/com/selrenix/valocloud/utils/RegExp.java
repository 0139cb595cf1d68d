/*
 * Builds the next copy name for a file by adding or increasing a "(n)" suffix placed before the
 * extension.
 */
package com.selrenix.valocloud.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExp {

    /**
     * Calculate the next file name, for example,
     * name.txt put name(1).txt
     * */
    public static String nextFileName(String fileName) {

        String name = fileName;
        String ext = "";
        // Splits at the last dot and trims both parts: "a.tar.gz" gives name "a.tar" and extension
        // "gz". ".txt" gives an empty name and becomes "(1).txt".
        int dotPos = fileName.lastIndexOf('.');
        if(dotPos != -1){
            name = fileName.substring(0, dotPos).trim();
            ext = fileName.substring(dotPos +1, fileName.length()).trim();
        }


        // Needs at least one character before "(digits)" at the end: "report(2).txt" becomes
        // "report(3).txt", while "(3)" does not match and becomes "(3)(1)".
        Pattern pattern = Pattern.compile("(^.+)\\((\\d+)\\)$");

        Matcher m = pattern.matcher(name);

        if(!m.matches()) {
            return name +"(1)" + (ext.equals("") ? "" :("." + ext)) ;
        }

        String base = m.group(1);
        // A run of digits too large for an int makes parseInt throw NumberFormatException.
        int num = Integer.parseInt(m.group(2));

        return base + "(" + (++num) + ")" + (ext.equals("") ? "" :("." + ext)) ;
    }

}
