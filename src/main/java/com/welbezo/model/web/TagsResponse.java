/*
 * Wraps the list of Tag objects found under the tags field.
 */
package com.welbezo.model.web;

import com.welbezo.model.Tag;

import java.util.ArrayList;

/**
 * @hide
 */
public class TagsResponse {

    public ArrayList<Tag> tags;

}
