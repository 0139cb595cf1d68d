/*
 * Jackson model that wraps one "contact" object of the metadata Contact type. Unknown keys are
 * ignored, and id is inherited from BaseModel.
 */
package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaData extends BaseModel{

    public com.selrenix.valocloud.model.metadata.Contact getContact() {
        return contact;
    }

    public void setContact(com.selrenix.valocloud.model.metadata.Contact contact) {
        this.contact = contact;
    }

    @JsonProperty("contact")
    private com.selrenix.valocloud.model.metadata.Contact contact;
}
