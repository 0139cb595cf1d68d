/*
 * An empty model class that has only a no-argument constructor and no fields.
 */
package com.selrenix.valocloud.phoenix.model;

public class NodeAttr
{
    public NodeAttr()
    {}
}
