/*
 * Concrete ArrayList type for PublicExternalLink items, with no added behavior.
 */
package com.selrenix.valocloud.model;

import java.util.ArrayList;

public class PublicExternalLinkList extends ArrayList<PublicExternalLink> {
}
