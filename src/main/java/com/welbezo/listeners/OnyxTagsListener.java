package com.welbezo.listeners;

import com.welbezo.WelbeZoErrorListener;
import com.welbezo.model.Tag;

import java.util.List;

/**
 * Callback for the list of tags; failures come through the inherited error listener.
 */
public interface OnyxTagsListener extends WelbeZoErrorListener {

    /**
     * Return list of tags
     *
     * @param listTag List of {@link com.welbezo.model.Tag}
     */
    void onTagsReceived(List<Tag> listTag);
}
