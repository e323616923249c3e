package com.lanvavio.sh.ace.xiatom.chat;

/**
 * One chat line: its text and whether the other side wrote it.
 */
public class ChatContent {
    private String content;
    private boolean fromOther;

    public ChatContent(String content, boolean fromOther) {
        this.content = content;
        this.fromOther = fromOther;
    }

    public String getContent() {
        return content;
    }

    public boolean getFromOther() {
        return fromOther;
    }
}
