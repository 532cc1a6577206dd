package com.zenlalix.varyofsoundcut.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlalix.varyofsoundcut.parser.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stub.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Before
	public void setUp() throws Exception {
		SiteServer.start();
	}

	@Test
	public void recommendXmlGivesOneMapPerAppKeyedByElement() throws Exception {
		// The second app has only a package element, which checks that the parser still emits one
		// map per app element, keyed by child element name.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><apps><app><package>p.one</package><name>名稱</name>"
				+ "<content>說明</content><icon>https://files.example/icons/a.png</icon><url>https://x/1</url><version>3</version></app>"
				+ "<app><package>p.two</package></app></apps>";
		List<HashMap<String, String>> apps = new ParseXmlService().parseRecommendXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, apps.size());
		HashMap<String, String> first = apps.get(0);
		assertEquals("p.one", first.get("package"));
		assertEquals("名稱", first.get("name"));
		assertEquals("說明", first.get("content"));
		assertEquals("https://files.example/icons/a.png", first.get("icon"));
		assertEquals("https://x/1", first.get("url"));
		assertEquals("3", first.get("version"));
		assertEquals("p.two", apps.get(1).get("package"));
	}

	@Test
	public void sortFileLeavesNullAloneAndSortsByName() {
		// A null array must return quietly.
		FileUtils.sortFile(null, 9);
		File[] files = { new File("/x/b"), new File("/x/C"), new File("/x/a") };
		// "C" ends up after "b", so the order ignores case; a plain String comparison would put
		// the capital first.
		FileUtils.sortFile(files, 9);
		assertEquals(Arrays.asList(new File("/x/a"), new File("/x/b"), new File("/x/C")), Arrays.asList(files));
	}

	@Test
	public void cacheLiesOutsideTheAppFolder() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The cached copy of a download must not land in the app's own folder, which the saved
		// page lists.
		File cached = new FileCache(RuntimeEnvironment.getApplication()).getCacheFile("http://www.9ku.com/files/1.mp3");
		assertFalse(cached.getPath().startsWith(FileUtils.getExtAppPath(pkg) + "/"));
	}

	@Test
	public void refusedAddressGivesEmptyText() {
		// Neither a refused address nor a missing page throws; both give an empty string.
		assertEquals("", HttpUtils.getString("http://ads.example/none"));
		assertEquals("", HttpUtils.getString("http://www.9ku.com/nothing.htm", "GB2312"));
	}

	@Test
	public void convertsBetweenTraditionalAndSimplified() {
		// Mode 0 converts to Traditional and mode 1 to Simplified, as the pair of strings shows.
		assertEquals("門鈴鬧鐘", ZHConverter.convert("门铃闹钟", 0));
		assertEquals("门铃闹钟", ZHConverter.convert("門鈴鬧鐘", 1));
	}

	@Test
	public void formatsFileSizes() {
		assertEquals("512B", ToolUtils.FormetFileSize(512));
		// 1536 is 1.5 × 1024, so it reads "1.5KB", and 1536 × 1024 reads "1.5MB"; below 1024 the
		// byte count is shown as is.
		assertEquals("1.5KB", ToolUtils.FormetFileSize(1536));
		assertEquals("1.5MB", ToolUtils.FormetFileSize(1536 * 1024));
	}

	@Test
	public void pagesAreReadInTheSitesCharsets() {
		// The last list page holds the last two sounds; Himi shows them in Traditional Chinese.
		String[] files = new File("stubs/sounds").list();
		Arrays.sort(files);
		// Page 4 of each site's first list is fetched and decoded with that site's charset; the
		// wrong charset would break the Chinese names checked below.
		String ku = HttpUtils.getString(String.format(SoundManager.data[1].tabUrl[0], 4), "GB2312");
		String himi = HttpUtils.getString(String.format(SoundManager.data[3].tabUrl[0], 4), "BIG5");
		// After sorting, indexes 6 and 7 are the last two sound files; cutting 4 characters drops
		// ".mp3".
		for (String file : Arrays.asList(files).subList(6, 8)) {
			String name = file.substring(0, file.length() - 4);
			assertTrue(ku, ku.contains(">" + name + "<"));
			assertTrue(himi, himi.contains(">" + ZHConverter.convert(name, 0) + "<"));
		}
	}
}
