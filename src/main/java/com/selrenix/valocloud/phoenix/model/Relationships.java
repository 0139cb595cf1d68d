/*
 * An empty, deprecated Jackson model: with no properties, every incoming JSON field is ignored
 * when read.
 */
package com.selrenix.valocloud.phoenix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@Deprecated
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Relationships {
    
}
