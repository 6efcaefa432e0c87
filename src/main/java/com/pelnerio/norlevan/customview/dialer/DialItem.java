/*
 * Tags an object as a history event, a contact or an unknown entry so the dialer list can render
 * each kind differently. fromRawList builds such items from a mixed list by checking each
 * element's runtime type.
 */
package com.pelnerio.norlevan.customview.dialer;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;

public class DialItem {

    public enum Type
    {
        History,
        Contact,
        Unknown
    }

    public DialItem(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    private Type type;
    private Object value;
    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Keeps the input order. Elements that are neither a contact nor a history event, including
     * null entries, are dropped, so this method never yields the Unknown type.
     */
    public static List<DialItem> fromRawList(List<?> items) {
        List<DialItem> newList = new ArrayList<>();
        for(Object object : items) {
            if(object instanceof NgnContact) {
                newList.add(new DialItem(Type.Contact,object));
            } else if(object instanceof NgnHistoryEvent) {
                newList.add(new DialItem(Type.History,object));
            }
        }
        return newList;
    }
}
