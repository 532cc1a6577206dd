/*
 * Holds mutable per-site scraping settings: URL templates and regexes, with ten-slot tab arrays
 * whose unfilled entries stay null.
 */
package com.zenlalix.varyofsoundcut.parser;

public class SoundSite {

	public String siteUrl;
	public String siteName;
	public String[] tabUrl = new String[10];
	public String[] tabRegexp = new String[10];
	public String tabSearch;
	public String searchRegexp;
	public String soundRegexp;
	public String pagesRegexp;
	public String pageSearch;

}
