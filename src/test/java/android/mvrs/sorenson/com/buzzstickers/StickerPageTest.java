/*
 * Robolectric tests that start the sticker activity from real intents, tap grid cells and check
 * what it shares or returns. `start` builds the activity named in an intent's component and drains
 * the main looper. `tap` clicks a grid position, and `sentIntent` unwraps the chooser that a share
 * starts. `read` opens a Uri through the content resolver, and its bytes are compared with the
 * bundled asset. `forgetProviderRoots` runs before each test so the provider resolves paths
 * against that test's fresh folders.
 */
package android.mvrs.sorenson.com.buzzstickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import mvrs.sorenson.com.stickers.R;

@RunWith(RobolectricTestRunner.class)
public class StickerPageTest {

    /**
     * Every shared or returned Uri must carry this authority.
     */
    private static final String AUTHORITY = "mvrs.sorenson.com.stickers.GenericFileProvider";

    private final Context context = InstrumentationRegistry.getInstrumentation().getTargetContext();

    @Before
    public void forgetProviderRoots() throws Exception {
        // FileProvider keeps its roots in a static map, while each test gets new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must unlock it. Without clearing, a later test could
        // map Uris onto an earlier test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @SuppressWarnings("unchecked")
    private StickerPage start(Intent intent) throws Exception {
        // The class comes from the intent's component, so one helper serves both the launcher
        // intent and the explicit GET_CONTENT intent. The cast on the return line fails if that
        // component is another activity.
        Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(page, intent).setup();
        // Idling runs work posted during setup, so the grid and its adapter are ready before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return (StickerPage) controller.get();
    }

    private StickerPage launch() throws Exception {
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private static void tap(StickerPage page, int position) {
        GridView grid = page.findViewById(R.id.gridview);
        // A null view and id 0 are enough here, because only the position reaches the grid's click
        // listener.
        grid.performItemClick(null, position, 0);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static Intent sentIntent(StickerPage page) {
        // This consumes the started intent, so each share can be read only once.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void assertCellShows(GridView grid, int position, String label) throws Exception {
        View cell = grid.getAdapter().getView(position, null, grid);
        assertEquals(label, ((TextView) cell.findViewById(R.id.gifText)).getText().toString());
        ImageView gif = cell.findViewById(R.id.gif);
        // GIF drawables may arrive late. The loop polls up to 100 times at 50 ms, about 5 seconds,
        // and idles the looper each pass so posted updates run.
        for (int i = 0; i < 100 && gif.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(label + " shows no GIF", gif.getDrawable());
    }

    @Test
    public void launcherOpensGridOfLabelledStickers() throws Exception {
        StickerPage page = launch();

        assertEquals("Stickers", page.getSupportActionBar().getTitle().toString());
        GridView grid = page.findViewById(R.id.gridview);
        // Positions run from 0 to 41, so 41 is the last cell.
        assertEquals(42, grid.getAdapter().getCount());
        assertCellShows(grid, 0, "Eye Roll");
        assertCellShows(grid, 41, "Wavello");
    }

    @Test
    public void tapSharesStickerThroughProvider() throws Exception {
        StickerPage page = launch();
        // Position 2 must share the beehead_mad.gif asset, as the byte check below requires.
        tap(page, 2);

        Intent send = sentIntent(page);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        // The read grant lets the receiving app open the provider Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, uri.getAuthority());
        assertArrayEquals(asset("beehead_mad.gif"), read(uri));
    }

    @Test
    public void tapHandsStickerBackToAppThatAskedForOne() throws Exception {
        Intent ask = new Intent(Intent.ACTION_GET_CONTENT).setType("image/gif");
        // This proves the manifest routes a GET_CONTENT request for GIFs to StickerPage.
        ResolveInfo found = context.getPackageManager().resolveActivity(ask, 0);
        assertEquals(StickerPage.class.getName(), found.activityInfo.name);

        StickerPage page = start(ask.setClassName(context, found.activityInfo.name));
        tap(page, 41);

        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Uri uri = shadowOf(page).getResultIntent().getData();
        assertEquals(AUTHORITY, uri.getAuthority());
        // The result carries the same Uri both as its data and as EXTRA_STREAM.
        assertEquals(uri, shadowOf(page).getResultIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(asset("wavello.gif"), read(uri));
        assertTrue(page.isFinishing());
    }

    @Test
    public void tapReusesStickerCopiedBefore() throws Exception {
        // The pre-seeded three bytes differ from the real asset, so a fresh copy of sad.gif at
        // position 3 would fail the final comparison.
        File cached = new File(context.getExternalFilesDir(null), "cached_stickers/sad.gif");
        // mkdirs returns false if the folder already exists, so this also checks that the test
        // starts without a cache.
        assertTrue(cached.getParentFile().mkdirs());
        Files.write(cached.toPath(), new byte[] {1, 2, 3});

        StickerPage page = launch();
        tap(page, 3);

        assertArrayEquals(new byte[] {1, 2, 3}, read(sentIntent(page).getParcelableExtra(Intent.EXTRA_STREAM)));
    }
}
