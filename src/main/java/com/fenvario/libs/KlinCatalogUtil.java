/*
 * Serves as a single shared thumbnail helper that supplies its superclass with the compression
 * format, quality, temp directory and thumbnail height, all read from mutable fields. The
 * thumbnail height is the larger display side divided by a screen fraction. The items-catalog path
 * sets the fraction to 5 and the format to PNG, builds the thumbnail, then restores the defaults
 * (PNG, quality 100, fraction 10). Because these settings are shared fields, the build methods are
 * synchronized so that one caller's temporary values are not seen by another.
 */
package com.fenvario.libs;

import android.graphics.Bitmap;

import com.p.libs.Util;

public class KlinCatalogUtil extends AfvCatalogUtil {
    private static volatile KlinCatalogUtil _singletonInstance = null;
    private Bitmap.CompressFormat _compressFormat = Bitmap.CompressFormat.PNG;
    private int _iCompressQuality = 100;
    private String _strTempDir;
    private int _iScreenFraction = 10;

    KlinCatalogUtil () {}

    public static synchronized KlinCatalogUtil getInstance() {
        if (_singletonInstance == null) {
            _singletonInstance = new KlinCatalogUtil();
        }

        return _singletonInstance;
    }

    @Override
    protected Bitmap.CompressFormat getThumbnailCompressFormat() {
        return _compressFormat;
    }

    @Override
    protected int getThumbnailCompressQuality() {
        return _iCompressQuality;
    }

    @Override
    public void setTempDir(String strTempDir) {
        _strTempDir = strTempDir;
    }

    @Override
    public String getTempDir() {
        return _strTempDir;
    }

    @Override
    protected int getThunbnailHeight() {
        int iDisplayWidth = Util.getDisplayWidth();
        int iDisplayHeight = Util.getDisplayHeight();

        // A 1080x1920 display with fraction 10 gives 1920 / 10 = 192 px, and with fraction 5 gives
        // 384 px; a fraction of 0 is treated as 1 so the division cannot throw.
        return Math.max(iDisplayWidth, iDisplayHeight) / (_iScreenFraction == 0 ? 1 : _iScreenFraction);
    }

    @Override
    public String getThumbnailPath(String strFilePath) {
        // PNG is set for the super call, so the name always ends in .png. Quality and fraction
        // are left as they are.
        _compressFormat = Bitmap.CompressFormat.PNG;

        return super.getThumbnailPath(strFilePath);
    }

    public synchronized void createExpandedCatalogThumbnail(String strFilePath) {
        super.createThumbnail(strFilePath);
    }

    public synchronized void createItemsCatalogThumbnail(String strFilePath) {
        _compressFormat = Bitmap.CompressFormat.PNG;
        // Fraction 5 makes items-catalog thumbnails twice as tall as the default fraction of 10.
        _iScreenFraction = 5;

        createThumbnail(strFilePath);

        // Restoring afterwards keeps the doubled height from leaking into later thumbnail calls.
        restoreStdCompressConfigurations();
    }

    private synchronized void restoreStdCompressConfigurations() {
        _compressFormat = Bitmap.CompressFormat.PNG;
        _iCompressQuality = 100;
        _iScreenFraction = 10;
    }
}
