/*
 * Plain field holder with no methods or checks; its values are set from outside and read directly.
 */
package com.selsavan.point.model;

/**
 * One theme of the catalogue: an item of the "skin" array that manager.ThemeListManager parses, or
 * the built-in default entry. pic is the picture URL with its density suffix ("default" for the
 * bundled picture); main_version is the app version code the theme needs.
 */
public class ThemeInfo {
    public String name;
    public String pic;
    public String pkgName;
    public int size;
    public int version;
    public int main_version;
}
