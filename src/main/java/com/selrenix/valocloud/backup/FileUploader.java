/*
 * Declares FileUploader, an empty class with no fields or methods.
 */
package com.selrenix.valocloud.backup;

public class FileUploader {
}
