/*
 * Holds the messages a search returned, each as a GlobalMessage.
 */
package com.chat.base.entity;

import java.util.List;

public class GlobalSearchResult {
    public List<GlobalMessage> messages;
}
