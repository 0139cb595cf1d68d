/*
 * Lightweight node record whose public fields callers set directly, with no accessors or JSON
 * binding, plus a toString for logging.
 */
package com.selrenix.valocloud.model.metadata;

public class TinyNode {

    public String nodeId;
    public String parentNodeId;
    public String name;
    public String system_type;
    public String fullName;
    public boolean isFile;
    public byte status = 0;
    public long size;
    public String modifyTime;

    @Override
    public String toString() {
        // The parentNodeId value is printed under the label fromNodeId, so log lines show that
        // name.
        return "TinyNode{" +
                "nodeId='" + nodeId + '\'' +
                ", fromNodeId='" + parentNodeId + '\'' +
                ", name='" + name + '\'' +
                ", system_type='" + system_type + '\'' +
                ", fullName='" + fullName + '\'' +
                ", isFile=" + isFile +
                ", status=" + status +
                ", size=" + size +
                ", modifyTime='" + modifyTime + '\'' +
                '}';
    }
}
