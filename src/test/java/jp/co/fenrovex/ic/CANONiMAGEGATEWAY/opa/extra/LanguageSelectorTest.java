/*
 * Tests LanguageSelector.setup and its lookups on short CSV rows. setUpWith zips every file under
 * src/main/assets into a temporary apk, with the given text in place of one named file. It opens
 * the apk with a fresh AssetManager and passes setup a context whose getResources returns
 * resources built on it with the app's display metrics and configuration.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LanguageSelector's setup and lookups on the app's CSV assets, with one file's rows replaced. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSelectorTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aCountryRowWithoutItsDateFormatStillLoads() throws Exception {
		// The US row has six fields where the JP row has seven, so it has no date format.
		LanguageSelector ls = setUpWith("country.csv", "1,JP,ja,1,country_jp,1,yyyy/MM/dd HH:mm\n2,US,en,1,country_us,2\n");
		assertEquals(2, ls.getCountryIndex("US"));
		// The missing date format comes back as an empty string.
		assertEquals("", ls.getDateformat("US", "en"));
	}

	@Test
	public void anAreaWithoutItsCiGColumnGivesMinusOne() throws Exception {
		// The second row has no third column.
		LanguageSelector ls = setUpWith("area_to_server.csv",
				"1,https://localhost/capi/0000?area=1,1\n3,https://localhost/capi/0000?area=3\n");
		assertEquals(LanguageSelector.CIG_JAPAN, ls.getCiGType("JP"));
		// With the short row in place, US gives -1.
		assertEquals(-1, ls.getCiGType("US"));
	}

	/** A fresh LanguageSelector set up from the app's assets with the named file's text replaced. */
	private LanguageSelector setUpWith(String name, String text) throws Exception {
		File apk = folder.newFile("assets.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (File csv : new File("src/main/assets").listFiles()) {
				// Entries go under assets/ so the AssetManager finds them as the apk's assets.
				zip.putNextEntry(new ZipEntry("assets/" + csv.getName()));
				zip.write(csv.getName().equals(name) ? text.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(csv.toPath()));
			}
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		Context app = RuntimeEnvironment.getApplication();
		Resources resources = new Resources(assets, app.getResources().getDisplayMetrics(), app.getResources().getConfiguration());
		// The no-argument constructor is reached reflectively, whatever its access, so each test
		// sets up its own instance.
		Constructor<LanguageSelector> constructor = LanguageSelector.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		LanguageSelector ls = constructor.newInstance();
		assertTrue(ls.setup(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		}));
		return ls;
	}
}
