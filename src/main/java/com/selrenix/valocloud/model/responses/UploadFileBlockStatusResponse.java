package com.selrenix.valocloud.model.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply to one uploaded block: the upload it belongs to, with its state.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadFileBlockStatusResponse {

    @JsonProperty("upload")
    private UploadFileStatus upload;

    public UploadFileStatus getUpload() {
        return upload;
    }
}
