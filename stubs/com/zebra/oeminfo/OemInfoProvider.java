/*
 * Stand-in for the device's oem_info content provider (authority oem_info). It serves
 * oem.zebra.secure/build_serial and wan/imei from the device's serial (Build) and IMEI
 * (TelephonyManager) once the EMDK stand-in's AccessMgr allowed the caller for that URI: an
 * empty cursor before, and a row with no columns where the device has no such value.
 */
package com.zebra.oeminfo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.symbol.emdk.ProfileManager;

public class OemInfoProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        String name = uri.getLastPathSegment();
        if (!ProfileManager.isCallerAllowed(getContext(), uri.toString())) {
            return new MatrixCursor(new String[]{name});
        }
        String value = null;
        if ("/oem.zebra.secure/build_serial".equals(path)) {
            value = Build.getSerial();
        } else if ("/wan/imei".equals(path)) {
            value = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        }
        if (value == null || value.isEmpty() || Build.UNKNOWN.equals(value)) {
            MatrixCursor none = new MatrixCursor(new String[0]);
            none.addRow(new Object[0]);
            return none;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{name});
        cursor.addRow(new Object[]{value});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
