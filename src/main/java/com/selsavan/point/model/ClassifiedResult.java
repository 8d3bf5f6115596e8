/*
 * Holds one notification group's header, its collapsed rows and all its rows, and expanded chooses
 * which list is shown.
 */
package com.selsavan.point.model;

import com.selsavan.point.adapter.ClickableItemAdapter;
import com.selsavan.point.adapter.NotificationGroupItem;

import java.util.List;

/**
 * One group of the notification list: its header, the rows shown while collapsed (at most five and
 * a "load more" row), and every row, shown once expanded is set.
 */
public class ClassifiedResult {
    public NotificationGroupItem main;
    public List<ClickableItemAdapter> items;
    public List<ClickableItemAdapter> extraItems;
    public boolean expanded;
}
