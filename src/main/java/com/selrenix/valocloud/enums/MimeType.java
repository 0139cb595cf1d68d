/*
 * Names three media categories with lowercase names and offers static helpers that turn a file
 * path into an icon resource or a MIME type string. Both helpers take the extension as the text
 * after the last dot, lowercased. getIconForFile sorts extensions into icon families, each with a
 * regular and a big variant. getMimeType looks the extension up in Android's MimeTypeMap.
 */
package com.selrenix.valocloud.enums;

import android.webkit.MimeTypeMap;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.application.Constants;

public enum MimeType implements Constants {
    IMAGE("image"),
    AUDIO("audio"),
    VIDEO("video");

    private final String name;

    MimeType(String s) {
        name = s;
    }

    /**
     * Case-sensitive comparison with the lowercase name; null gives false, and so does "Image" for
     * IMAGE.
     */
    public boolean equalsName(String otherName) {
        return otherName != null && name.equals(otherName);
    }

    public String toString() {
        return name;
    }

    /**
     * Directories get the folder icon whatever the path says; for files, an extension outside
     * every listed group, such as "xyz" from "notes.xyz", gets the unknown icon.
     */
    public static int getIconForFile(String filePath, boolean isFile, boolean isBig) {
        int iconResId;
        if (!isFile) {
            //it`s directory
            iconResId = isBig ? R.drawable.image_file_type_folder_big : R.drawable.image_file_type_folder;

        } else {
            String extension = getExtension(filePath);
            // Matching ignores case: "PHOTO.JPG" yields "jpg" and the image icon.
            switch (extension.toLowerCase()) {
                case "jpg":
                case "jpeg":
                case "png":
                case "gif":
                case "tiff":
                case "bmp":
                case "svg":
                    iconResId = isBig ? R.drawable.image_file_type_image_big : R.drawable.image_file_type_image;
                    break;
                case "aac":
                case "flac":
                case "m4a":
                case "mp3":
                case "ogg":
                case "oga":
                case "wav":
                case "wma":
                    iconResId = isBig ? R.drawable.image_file_type_audio_big : R.drawable.image_file_type_audio;
                    break;
                case "webm":
                case "mkv":
                case "flv":
                case "ogv":
                case "avi":
                case "mov":
                case "wmv":
                case "asf":
                case "mp4":
                case "m4v":
                case "mpg":
                case "mpeg":
                case "m2v":
                    iconResId = isBig ? R.drawable.image_file_type_video_big : R.drawable.image_file_type_video;
                    break;
                case "doc":
                case "docx":
                case "docm":
                case "dotx":
                case "dotm":
                case "odt":
                case "ott":
                case "oth":
                case "odm":
                case "rtf":
                    iconResId = isBig ? R.drawable.image_file_type_document_big : R.drawable.image_file_type_document;
                    break;
                case "xls":
                case "xlt":
                case "xlw":
                case "xlsx":
                case "xlsm":
                case "xltx":
                case "xltm":
                case "ods":
                case "ots":
                case "csv":
                    iconResId = isBig ? R.drawable.image_file_type_table_big : R.drawable.image_file_type_table;
                    break;
                case "ppt":
                case "pps":
                case "pptx":
                    iconResId = isBig ? R.drawable.image_file_type_presentation_big : R.drawable.image_file_type_presentation;
                    break;
                case "7z":
                case "arj":
                case "cab":
                case "cbr":
                case "deb":
                case "gz":
                case "gzip":
                case "jar":
                case "rar":
                case "rpm":
                case "sitx":
                case "tar":
                // Only a name ending in ".tar-gz" reaches this case; "backup.tar.gz" yields "gz",
                // which the earlier "gz" case handles.
                case "tar-gz":
                case "tgz":
                case "zip":
                case "zipx":
                    iconResId = isBig ? R.drawable.image_file_type_archive_big : R.drawable.image_file_type_archive;
                    break;
                case "pdf":
                    iconResId = isBig ? R.drawable.image_file_type_pdf_big : R.drawable.image_file_type_pdf;
                    break;
                case "txt":
                // Besides "txt", a name ending in ".me", such as "READ.ME", gets the text icon.
                case "me":
                    iconResId = isBig ? R.drawable.image_file_type_text_big : R.drawable.image_file_type_text;
                    break;
                default:
                    iconResId = isBig ? R.drawable.image_file_type_unknown_big : R.drawable.image_file_type_unknown;
                    break;
            }
        }
        return iconResId;
    }

    /**
     * Returns whatever MimeTypeMap reports for the lowercased extension, which is null when the
     * map does not know it; "song.MP3" is looked up as "mp3".
     */
    public static String getMimeType(String filePath) {
        String type = null;
        String extension = getExtension(filePath);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Takes everything after the last dot and lowercases it. With no dot, lastIndexOf gives -1, so
     * the start index is 0 and the whole path is used: "Makefile" becomes "makefile". The whole
     * path is searched, so "a.b/file" yields "b/file", and a trailing dot gives an empty string,
     * which gets the unknown icon.
     */
    private static String getExtension(String path) {
        return path.substring(path.lastIndexOf('.') + 1, path.length()).toLowerCase();
    }
}
