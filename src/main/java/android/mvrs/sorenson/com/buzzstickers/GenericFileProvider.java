/*
 * Subclasses FileProvider without adding anything, so all of its behavior is inherited unchanged.
 */
package android.mvrs.sorenson.com.buzzstickers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
