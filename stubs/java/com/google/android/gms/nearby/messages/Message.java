/*
 * Stand-in for Nearby Messages' Message: content bytes with a namespace and a type. An iBeacon sighting has the
 * "__reserved_namespace" namespace, the "__i_beacon_id" type, and its 16-byte proximity UUID, major and minor as
 * content.
 */
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Message {
    public static final String MESSAGE_NAMESPACE_RESERVED = "__reserved_namespace";
    public static final String MESSAGE_TYPE_I_BEACON_ID = "__i_beacon_id";

    private final byte[] content;
    private final String namespace, type;

    public Message(byte[] content, String namespace, String type) {
        this.content = content;
        this.namespace = namespace;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    static List<Message> fromBytes(ArrayList<byte[]> list) {
        List<Message> messages = new ArrayList<>();
        if (list == null) {
            return messages;
        }
        for (byte[] all : list) {
            // Each entry is a namespace, a newline, a type, a newline, then the content. For
            // example, "a\nb\nxyz" gives namespace a, type b and content xyz.
            int first = indexOf(all, 0), second = indexOf(all, first + 1);
            messages.add(new Message(Arrays.copyOfRange(all, second + 1, all.length),
                    new String(all, 0, first), new String(all, first + 1, second - first - 1)));
        }
        return messages;
    }

    private static int indexOf(byte[] bytes, int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == '\n') {
                return i;
            }
        }
        return bytes.length;
    }
}
