/*
 * One prohibited word: its id, text, deleted flag and version.
 */
package com.chat.uikit.enity;

public class ProhibitWord {
    public long id;
    public String content;
    public int is_deleted;
    public long version;
}
