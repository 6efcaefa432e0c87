package com.pelnerio.norlevan.chat;

/**
 * The chat input's emoticon page (EmoticonPagerAdapter with one EmoticonAdapter per page).
 */
public class EmoticonPanel {

    /**
     * The panel's selection listener: the adapters' listener, so a screen implementing it can be
     * handed to ChatMenuPopup.Builder.
     */
    public interface OnEmoticonSelectedListener extends EmoticonAdapter.OnEmoticonSelectedListener {
    }
}
