/*
 * Mutable holder for one saved recording's name, title, duration and file.
 */
package com.selsavan.point.model;

import java.io.File;

public class RecordItem {
    public String name;
    public String title;
    public int duration;
    public File file;
}
