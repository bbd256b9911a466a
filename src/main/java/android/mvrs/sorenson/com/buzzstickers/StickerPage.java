package android.mvrs.sorenson.com.buzzstickers;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mvrs.sorenson.com.stickers.R;

public class StickerPage extends AppCompatActivity {

    GridView androidGridView;

    /**
     * Parallel to imageFileNames: the same index picks a sticker's label and its asset, so both
     * arrays must keep equal length and order.
     */
    String[] imageText = {

            "Eye Roll", "Laughing", "Mad", "Sad", "Silly",
            "Smile", "Yes", "No", "Maybe", "Ha Ha",
            "Call me", "Hand-Wave", "What?", "Champ", "That!",
            "?", "258", "All good", "Help", "Hold",
            "Nada", "Awesome", "BUSY", "COOL", "OK",
            "Do-Do?", "Finish!", "Fist-Bump", "Wave", "I Love You",
            "I Heart You!", "Jaw-Drop", "LOL", "What's up?", "Ready",
            "Whump!", "Hope so", "Meet", "Where?", "Whatever",
            "Stickerco", "Wavello"

    };

    /**
     * Asset file names, indexed by grid position. getCount sizes the grid from imageText, so an
     * extra entry here is never shown.
     */
    String[] imageFileNames = {
            "beehead_eyeroll.gif",
            "beehead_laugh.gif",
            "beehead_mad.gif",
            "sad.gif",
            "goofy.gif",
            "beehead_smile.gif",
            "yes.gif",
            "no.gif",
            "maybe.gif",
            "haha.gif",
            "call_me.gif",
            "handwave.gif",
            "what.gif",
            "champ.gif",
            "that.gif",
            "wiggle.gif",
            "258.gif",
            "all_good.gif",
            "help.gif",
            "hold.gif",
            "nada.gif",
            "awesome.gif",
            "busy.gif",
            "cool.gif",
            "okay.gif",
            "dodo.gif",
            "finish.gif",
            "fistbump.gif",
            "hi.gif",
            "ily.gif",
            "ilyh.gif",
            "jawdrop.gif",
            "lol.gif",
            "sup.gif",
            "ready.gif",
            "whump.gif",
            "hope.gif",
            "meet.gif",
            "where.gif",
            "whatever.gif",
            "sorenson_logo.gif",
            "wavello.gif"
    };

    /**
     * This method is called on this Activities initial start-up.  It sits at the top of your activity's lifecycle.
     * After your activity is non-existent (garbage collected) or the activity has been destroyed, this method will be the next
     * one fired up when your users use the app again.  This is where you'll be setting up the
     * user interface that your end users will see when the app is being used.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        androidGridView = findViewById(R.id.gridview);
        androidGridView.setAdapter(new ImageAdapterGridView(StickerPage.this));
        androidGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Shares the cached copy through the provider as a content URI, which the
                // receiving app can open under the read grant added below.
                Uri contentUri = FileProvider.getUriForFile(StickerPage.this, getApplicationContext().getPackageName() + ".GenericFileProvider", getImageFile(position));


                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                shareIntent.setType("image/gif");
                // Lets the receiving app read the content URI without any storage permission of
                // its own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // When started by another app (not as the launcher's MAIN action), hand the
                // GIF back as the result; otherwise open a share chooser.
                if (getIntent() != null && getIntent().getAction() != null && !getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                    // The grant flag covers the intent's data, so the URI is also set here for the
                    // caller that gets this result.
                    shareIntent.setData(contentUri);
                    setResult(RESULT_OK, shareIntent);
                    finish();
                } else {
                    startActivity(Intent.createChooser(shareIntent, "SEND GIF USING"));
                }
            }
        });

        // Lets the grid take part in nested scrolling with its parent layout.
        ViewCompat.setNestedScrollingEnabled(androidGridView, true);

    }

    /**
     * Returns null when the asset cannot be opened or copied.
     */
    private File getImageFile(int position) {
        AssetManager mgr = getAssets();
        File imagePath = null;
        try {
            InputStream assetStream = mgr.open(imageFileNames[position]);
            imagePath = createFileFromInputStream(assetStream, imageFileNames[position]);
        } catch (IOException e) {
            e.printStackTrace();

        }

        return imagePath;
    }

    private Uri getImageUri(int position) {
        AssetManager mgr = getAssets();
        File imagePath = null;
        try {
            InputStream assetStream = mgr.open(imageFileNames[position]);
            imagePath = createFileFromInputStream(assetStream, imageFileNames[position]);
        } catch (IOException e) {
            e.printStackTrace();

        }

        return Uri.fromFile(imagePath);
    }

    /**
     * Copies an asset into external app storage under cached_stickers/ and returns that file.
     * Returns null if external storage is unavailable, the folder cannot be created, or the copy
     * fails.
     */
    private File createFileFromInputStream(InputStream inputStream, String fileName) {
        if (getExternalFilesDir(null) == null) {
            return null;
        }
        String pathStr = getExternalFilesDir(null).toString();
        String dirPath = pathStr + "/cached_stickers/";

        File dirFolder = new File(dirPath);

        if (!dirFolder.exists()) {
            // mkdir creates only one level, which is enough because the app's external files
            // folder already exists at this point.
            if (!dirFolder.mkdir()) {
                return null;
            }

        }

        try {
            String filePath = dirFolder.getAbsolutePath() + "/" + fileName;
            File newFile = new File(filePath);

            // Copy the asset only once; later calls reuse the cached file.
            if (!newFile.exists()) {
                // Copy into a side file first, so that a copy that fails partway is never taken
                // for the cached one.
                File partFile = new File(filePath + ".part");
                OutputStream outputStream = new FileOutputStream(partFile);

                byte[] buf = new byte[1024];
                int len;

                // read returns -1 at end of stream, which ends the copy.
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.close();
                if (!partFile.renameTo(newFile)) {
                    return null;
                }

            }
            inputStream.close();

            return newFile;

        } catch (IOException e) {
            Log.v("BUZZ", e.getMessage());
            return null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Marks the settings item as handled; no action follows.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the action bar gets no menu items.
        return true;
    }

    /**
     * Fills the grid with one animated sticker and its label per position.
     */
    public class ImageAdapterGridView extends BaseAdapter {

        private AppCompatActivity mContext;

        private ImageAdapterGridView(AppCompatActivity c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return imageText.length;
        }

        @Override
        public Object getItem(int position) {
            // Not used for lookup; the click listener works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View grid = convertView;

            // Reuses a recycled cell when given one; inflation happens only for new cells.
            if (grid == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                grid = layoutInflater.inflate(R.layout.image_and_text, null);
            }

            // The grid loads GIFs straight from assets; only a sticker that is tapped gets copied
            // to storage.
            String gifToLoad = "file:///android_asset/" + imageFileNames[position];

            ImageView gifImageView = grid.findViewById(R.id.gif);
            //this line of code inserts the target
            //GIF into the View object of this adapter
            Glide.with(mContext).load(gifToLoad).into(gifImageView);
            //now that the target GIF has been inserted, the text for
            //this GIF must be extracted from the string array at the
            //top of this class, and then inserted into its appropriate
            //place in this adapter's view
            TextView gifTextView = grid.findViewById(R.id.gifText);
            gifTextView.setText(imageText[position]);
            return grid;

        }
    }
}
