/*
 * Sensitive words as a list, with a tips text and a version.
 */
package com.chat.uikit.enity;

import java.util.List;

public class SensitiveWords {
    public String tips;
    public List<String> list;
    public long version;
}
