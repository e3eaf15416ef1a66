/*
 * Stores server tags in Realm together with one local flag, isFilter. The constructor leaves that
 * flag false and only setIsFilter changes it, so the server's fields and the app's choice sit in
 * the same row.
 */
package com.welbezo.db.model;

import com.welbezo.model.Tag;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm copy of a Tag. isFilter marks the tags the app chose as coupon filters.
 */
public class RTag extends RealmObject {

    /**
     * The key is the server's tag id, so a tag copied again has the same key as its stored row.
     */
    @PrimaryKey
    private int id;
    private String name;
    private String state;
    /**
     * This is the only field that is not copied from Tag.
     */
    private boolean isFilter;

    public RTag() {
    }

    /**
     * A tag copied from the server is not a filter.
     */
    public RTag(Tag tag) {
        // tag must not be null; its three fields are read directly.
        this.id = tag.id;
        this.name = tag.name;
        this.state = tag.state;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean getIsFilter() {
        return isFilter;
    }

    public void setIsFilter(boolean isFilter) {
        this.isFilter = isFilter;
    }
}
