/*
 * Pairs an AppInfo with its pinyin name for sorting and searching the app list.
 */
package com.selsavan.point.model;

/**
 * One row of the app list: the app and its name in pinyin, which sorting and search use.
 */
public class AppHolder {
    public AppInfo info;
    public String name;
}
