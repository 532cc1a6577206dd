/*
 * Plain holder for one sound's display strings, file paths, and system-role and state flags.
 */
package com.zenlalix.varyofsoundcut.adapter;

public class SoundData {
    public String id;
    public String name, extension, size, status, urlpath, picpath,
            soundurlpath;
    public boolean sysringtone, sysnotification, sysalarm;
    public boolean isringtone, isnotification, isalarm, havefile;
}
