/*
 * Copies and pastes plain text through the system clipboard service. Copying wraps the text in a
 * one-item text/plain clip and returns false instead of throwing on any exception. Pasting reads
 * only the first item of the primary clip and turns it into text through readClipItemText. That
 * method tries the item's own text, then the content behind its URI, then its intent as a URI, and
 * finally an empty string.
 */
package com.meldatia.game.color2048;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ClipboardHelper {
    public ClipboardHelper() {

    }

    //READ: reads item text from clipboard
    public CharSequence readClipItemText(Context context, ClipData.Item item) {
        // Inline text wins; the URI and then the intent are consulted only when it is null.
        CharSequence text = item.getText();
        if (text != null) {
            return text;
        }
        Uri uri = item.getUri();
        if (uri != null) {
            InputStream inputStream = null;
            try {
                ContentResolver cr = context.getContentResolver();
                AssetFileDescriptor assetFileDescriptor = cr.openTypedAssetFileDescriptor(uri, "text/*", null);
                inputStream = assetFileDescriptor.createInputStream();
                Reader reader = new InputStreamReader(inputStream, "UTF-8");
                StringBuilder stringBuilder = new StringBuilder(128);
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) > 0) {
                    stringBuilder.append(buffer, 0, read);
                }
                return stringBuilder.toString();
            }
            catch (Exception ex){
                // Any failure to open or read, such as a provider offering no text form, yields
                // the URI's string form instead of an exception.
                return uri.toString();
            }
            finally {
                // inputStream is still null if opening failed, so closing is skipped then; close
                // errors are ignored because the result is already decided.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException swallowed) {
                        //swallowed
                    }
                }
            }
        }
        Intent intent = item.getIntent();
        if (intent != null) {
            return intent.toUri(Intent.URI_INTENT_SCHEME);
        }
        return "";
    }

    //COPY:
    public boolean copyToClipboard(Context context, String label, String text) {
        boolean result = true;
        try {
            ClipboardManager clipboardMan = (ClipboardManager) context.
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData.Item item = new ClipData.Item(text);

            ClipData cd = new ClipData(label, new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN},
                    item);
            clipboardMan.setPrimaryClip(cd);

        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    //PASTE:
    public String getClipboardText(Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String pasteData = "";
        // Both checks guard getItemAt(0); with no primary clip, paste returns the empty string.
        if (!clipboardManager.hasPrimaryClip()) {
            return "";
        }
        if (clipboardManager.getPrimaryClip() == null) {
            return "";
        }

        ClipData.Item cItem = clipboardManager.getPrimaryClip().getItemAt(0);
        pasteData = readClipItemText(context, cItem).toString();

        return pasteData;
    }
}
