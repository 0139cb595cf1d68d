/*
 * Holds folder totals that Jackson maps from server JSON: the size as a long, and the file and
 * folder counts as ints. Missing keys leave 0, and unknown keys are skipped.
 */
package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Totals of a folder's content, as the server counts them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirProperties {

    @JsonProperty("display_size")
    private long displaySize;

    @JsonProperty("total_files")
    private int totalFiles;

    @JsonProperty("total_dirs")
    private int totalDirs;

    public long getDisplaySize() {
        return displaySize;
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public int getTotalDirs() {
        return totalDirs;
    }
}
