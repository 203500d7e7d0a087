/*
 * Subclasses FileProvider unchanged, so it behaves exactly like its parent.
 */
package rene.descartes.quotes.dubapps;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {}
